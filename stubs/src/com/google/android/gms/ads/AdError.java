// Plain stand-in for the Mobile Ads SDK's AdError,
// written for this project because no registry here serves it.
package com.google.android.gms.ads;

public class AdError {
}
