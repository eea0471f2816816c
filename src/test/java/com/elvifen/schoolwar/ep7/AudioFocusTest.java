/*
 * Launches the real activity under Robolectric, then drives its audio focus by posting changes to
 * the last request's listener, sending broadcasts and moving the main looper's clock. Each test
 * compares the engine's log lines, built by Engine.focus, against the expected sequence. The first
 * two lines of every launch (install and config) are cut off by events(), so index 0 is always the
 * start line. Tests that close the activity themselves set app to null, so the @After hook does
 * not close it a second time.
 */
package com.elvifen.schoolwar.ep7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 2 to 5: focus, retries, headphones unplugged and debug injection, from the activity. */
@RunWith(RobolectricTestRunner.class)
public class AudioFocusTest {
    /**
     * Expected engine lines for each focus kind; kinds other than request and change carry the
     * value 0.
     */
    private static final String START = Engine.focus(Ep7Audio.KIND_START, 0);
    private static final String GRANTED =
            Engine.focus(Ep7Audio.KIND_REQUEST, AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    private static final String FAILED =
            Engine.focus(Ep7Audio.KIND_REQUEST, AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    private static final String RETRY = Engine.focus(Ep7Audio.KIND_RETRY, 0);
    private static final String ROUTE = Engine.focus(Ep7Audio.KIND_ROUTE, 0);
    private static final String STOP = Engine.focus(Ep7Audio.KIND_STOP, 0);

    private ActivityController<Ep7Activity> app;

    @After
    public void leave() {
        if (app != null) {
            Engine.close(app);
        }
    }

    private ShadowAudioManager system() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    /** The system delivers a focus change to the requester's listener on its handler. */
    private void focusChange(int change) {
        // Takes the listener and handler from the request the shadow saw last, so a retry's newer
        // request is the one that gets the change; posting and then idling the main looper
        // delivers it as the system would.
        AudioFocusRequest request = system().getLastAudioFocusRequest().audioFocusRequest;
        request.getOnAudioFocusChangeListenerHandler().post(
                () -> request.getOnAudioFocusChangeListener().onAudioFocusChange(change));
        ShadowLooper.idleMainLooper();
    }

    private static String change(int value) {
        return Engine.focus(Ep7Audio.KIND_CHANGE, value);
    }

    /** What the engine heard after the launch's config and install lines. */
    private static List<String> events() {
        List<String> lines = Engine.lines();
        // Skips the install and config lines, so index 0 is the start line.
        return lines.subList(2, lines.size());
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private static void advance(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void focusChangesReachTheEngineAndOnlyAPermanentLossRetriesAfterFiveSeconds() {
        app = Engine.launch();
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // a transient loss waits for the system to give focus back
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Twenty seconds after a transient loss with no retry line shows that only a permanent
        // loss queues one.
        advance(20000);
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        // The loss came at the current clock, so 4999 ms is just short of the 5000 ms delay and
        // the list still ends at six entries; one more millisecond lets the retry run, adding
        // RETRY and GRANTED at indices 6 and 7.
        advance(4999);
        assertEquals(Arrays.asList(START, GRANTED,
                change(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK),
                change(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT),
                change(AudioManager.AUDIOFOCUS_GAIN),
                change(AudioManager.AUDIOFOCUS_LOSS)), events());
        advance(1);
        assertEquals(Arrays.asList(RETRY, GRANTED), events().subList(6, 8));

        AudioFocusRequest requested = system().getLastAudioFocusRequest().audioFocusRequest;
        Engine.close(app);
        app = null;
        // Closing abandons the very request object that was granted last, and logs STOP right
        // after the retry's lines.
        assertSame(requested, system().getLastAbandonedAudioFocusRequest());
        assertEquals(STOP, events().get(8));
    }

    @Test
    public void aFailedRequestRetriesOneAtATimeAndOnlyWhileResumed() {
        // The shadow keeps answering failed, so the retry that runs at 5000 ms also fails.
        system().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        app = Engine.launch();
        // a loss while a retry is queued queues no second one
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        advance(5000);
        assertEquals(Arrays.asList(START, FAILED, change(AudioManager.AUDIOFOCUS_LOSS),
                RETRY, FAILED), events());

        Engine.close(app);
        app = null;
        // After closing, a further 20 s adds nothing past STOP, so the retry queued after the
        // second failure never runs once the activity is paused.
        advance(20000);
        assertEquals(Arrays.asList(START, FAILED, change(AudioManager.AUDIOFOCUS_LOSS),
                RETRY, FAILED, STOP), events());
    }

    @Test
    public void thePlayersRetryAsksAgainAndDropsTheQueuedOne() {
        system().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        app = Engine.launch();
        system().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Called directly, this logs RETRY and then GRANTED; the queued retry from the failed
        // launch must not add a second pair when 5000 ms pass.
        Ep7Audio.retryFocus();
        ShadowLooper.idleMainLooper();
        // focus is held now: neither the queued retry nor another of the player's asks again
        advance(5000);
        Ep7Audio.retryFocus();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(START, FAILED, RETRY, GRANTED), events());
    }

    @Test
    public void unpluggedHeadphonesAreARouteChangeWhileStarted() {
        app = Engine.launch();
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Engine.close(app);
        app = null;
        // The same broadcast after closing logs nothing, so the receiver is gone once the activity
        // stops.
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(Arrays.asList(START, GRANTED, ROUTE, STOP), events());
    }

    @Test
    public void aDebuggableBuildTakesInjectedFocusAndRouteEvents() {
        // Set before launch because the config line reads the flag then, giving debug=1.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |=
                ApplicationInfo.FLAG_DEBUGGABLE;
        app = Engine.launch();
        assertEquals("config rate=0 frames=0 debug=1", Engine.lines().get(1));
        // Without a state extra the test focus intent logs nothing; only the one carrying a state
        // adds a change line.
        broadcast(new Intent(Ep7Audio.ACTION_TEST_FOCUS));
        broadcast(new Intent(Ep7Audio.ACTION_TEST_FOCUS)
                .putExtra("state", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT));
        broadcast(new Intent(Ep7Audio.ACTION_TEST_ROUTE));
        assertEquals(Arrays.asList(START, GRANTED,
                change(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT), ROUTE), events());
    }

    @Test
    public void aReleaseBuildHasNoDebugReceivers() {
        app = Engine.launch();
        broadcast(new Intent(Ep7Audio.ACTION_TEST_FOCUS)
                .putExtra("state", AudioManager.AUDIOFOCUS_LOSS));
        broadcast(new Intent(Ep7Audio.ACTION_TEST_ROUTE));
        assertEquals(Arrays.asList(START, GRANTED), events());
    }
}
