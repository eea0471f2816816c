/*
 * One launch logs install, then config with zero rate and frames and debug off, then the focus
 * start line and a granted request, in that order; closing adds the stop line as the fifth entry.
 */
package com.elvifen.schoolwar.ep7;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Ep7ActivityTest {
    @Test
    public void launchConfiguresTheEngineAndTakesFocusUntilStopped() {
        ActivityController<Ep7Activity> app = Engine.launch();
        assertEquals(Arrays.asList(
                "install",
                "config rate=0 frames=0 debug=0",
                Engine.focus(Ep7Audio.KIND_START, 0),
                Engine.focus(Ep7Audio.KIND_REQUEST, AudioManager.AUDIOFOCUS_REQUEST_GRANTED)),
                Engine.lines());
        Engine.close(app);
        assertEquals(Engine.focus(Ep7Audio.KIND_STOP, 0), Engine.lines().get(4));
    }
}
