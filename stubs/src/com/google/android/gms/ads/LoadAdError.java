// Plain stand-in for the Mobile Ads SDK's LoadAdError,
// written for this project because no registry here serves it.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
