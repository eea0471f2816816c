package com.elvifen.schoolwar.ep7;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does and reads what the engine stand-in logged. */
final class Engine {
    private Engine() {
    }

    /** The launcher activity from the manifest, created, started and resumed. */
    static ActivityController<Ep7Activity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(Ep7Activity.class, intent).setup();
    }

    /** Takes the activity through onStop and onDestroy, as the system does on leaving. */
    static void close(ActivityController<Ep7Activity> app) {
        app.pause().stop().destroy();
    }

    /** The line the engine logs for a focus event. */
    static String focus(int kind, int value) {
        return "focus kind=" + kind + " value=" + value;
    }

    static List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EP7Engine")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
