// Plain stand-in for Play Core's AppUpdateManagerFactory,
// written for this project because no registry here serves it.
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
