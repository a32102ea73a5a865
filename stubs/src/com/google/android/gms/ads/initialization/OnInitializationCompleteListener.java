// Plain stand-in for the Mobile Ads SDK's OnInitializationCompleteListener,
// written for this project because no registry here serves it.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
