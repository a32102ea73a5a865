// Plain stand-in for the Mobile Ads SDK's AdListener,
// written for this project because no registry here serves it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }
}
