// Plain stand-in for the Mobile Ads SDK's RewardItem,
// written for this project because no registry here serves it.
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
    RewardItem() {
    }
}
