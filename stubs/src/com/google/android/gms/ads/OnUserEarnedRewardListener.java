// Plain stand-in for the Mobile Ads SDK's OnUserEarnedRewardListener,
// written for this project because no registry here serves it.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
