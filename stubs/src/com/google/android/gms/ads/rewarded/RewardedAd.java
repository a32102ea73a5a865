// Plain stand-in for the Mobile Ads SDK's RewardedAd,
// written for this project because no registry here serves it.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** Loads at once; show() reports the ad shown, the reward earned, then dismissed. */
public class RewardedAd {
    private FullScreenContentCallback callback;

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request,
            RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new RewardedAd()));
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(new RewardItem());
            }
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
