// Plain stand-in for Play Core's AppUpdateType,
// written for this project because no registry here serves it.
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
