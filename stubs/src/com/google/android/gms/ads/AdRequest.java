// Plain stand-in for the Mobile Ads SDK's AdRequest,
// written for this project because no registry here serves it.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
