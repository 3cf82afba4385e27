package com.crashlytics.android;

/*
 * Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: the crash-report
 * service the app starts with Fabric.with. No such service is part of this app; see Fabric.
 */

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
