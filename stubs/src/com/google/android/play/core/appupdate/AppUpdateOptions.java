// Plain stand-in for Play Core's AppUpdateOptions,
// written for this project because no registry here serves it.
package com.google.android.play.core.appupdate;

public final class AppUpdateOptions {
    private AppUpdateOptions() {
    }

    public static Builder newBuilder(int appUpdateType) {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public AppUpdateOptions build() {
            return new AppUpdateOptions();
        }
    }
}
