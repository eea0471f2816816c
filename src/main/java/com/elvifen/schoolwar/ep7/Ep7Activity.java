package com.elvifen.schoolwar.ep7;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity: loads the engine library and hands the activity's
 * lifecycle to the TLS bridge and to Ep7Audio.
 */
public final class Ep7Activity extends Activity {
    static {
        System.loadLibrary("ep7");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TlsBridge.install();
        Ep7Audio.configure(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Ep7Audio.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ep7Audio.requestFocus(this);
    }

    @Override
    protected void onStop() {
        Ep7Audio.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Ep7Audio.shutdown();
        super.onDestroy();
    }
}
