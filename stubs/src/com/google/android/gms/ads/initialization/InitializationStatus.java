// Plain stand-in for the Mobile Ads SDK's InitializationStatus,
// written for this project because no registry here serves it.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
