package io.fabric.sdk.android;

/*
 * Stand-in for Fabric (io.fabric.sdk.android), which no registry serves. Fabric starts the app's
 * crash-report service (Crashlytics); no such service is part of this app, so with() only logs
 * which kits were asked for.
 */

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", kit.getClass().getSimpleName() + " asked for; no crash reports are sent");
        }
    }
}
