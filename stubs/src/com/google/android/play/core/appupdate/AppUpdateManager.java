// Plain stand-in for Play Core's AppUpdateManager,
// written for this project because no registry here serves it.
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

/** Always answers that no update is available; starting a flow does nothing. */
public class AppUpdateManager {
    AppUpdateManager() {
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE));
    }

    public Task<Integer> startUpdateFlow(AppUpdateInfo info, Activity activity,
            AppUpdateOptions options) {
        return new Task<>(Activity.RESULT_CANCELED);
    }
}
