/*
 * Wraps the Google Mobile Ads SDK for one screen: the constructor starts the SDK and opens the
 * private "file1" preferences, banners are loaded into a given AdView, interstitials are loaded
 * ahead and shown later, and rewarded ads are loaded and then shown at once behind a blocking
 * progress dialog. Clicks on a banner or a rewarded ad store a true "ad" flag in those
 * preferences. Results go back through two listener interfaces set by setters: the interstitial
 * listener hears about a dismissal, a failed show or a missing ad, and the reward listener hears
 * only about a rewarded ad closed after a reward was earned. Both show paths cast the context to
 * Activity, so it must be one.
 */
package com.mz.SmartApps.KosherWeb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

public class AdManager {
    private Context context;
    /**
     * Set only by a successful interstitial load and cleared by a failed one; showInterstitialAd
     * uses it to choose between showing the ad and reporting a close at once.
     */
    private InterstitialAd mInterstitialAd;
    RewardedAd mRewardedAd = null;
    /**
     * Set by the earned-reward callback while the rewarded ad is open and read on dismissal, so
     * the reward listener waits until the ad is closed; reset after a dismissal or a failed show
     * so the next ad starts from false.
     */
    boolean gotReward = false;


    OnEarnedRewardListener onEarnedRewardListener;
    OnInterstitialAdClosed onInterstitialAdClosed;
    SharedPreferences sharedPreferences;

    public AdManager(Context context) {
        this.context = context;
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        // The "ad" flag written by the click handlers lives in this private store.
        sharedPreferences = context.getSharedPreferences("file1", Context.MODE_PRIVATE);
    }

    public void showBanner(AdView mAdView) {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Every banner gets the same adListener instance, so a click on any of them writes the
        // same flag.
        mAdView.setAdListener(adListener);
    }

    public AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            // commit writes synchronously on the calling thread, so the flag is stored before the
            // SDK's own click handling runs.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("ad", true);
            editor.commit();
            super.onAdClicked();
        }
    };

    public void loadInterstitialAd(String addId) {
        AdRequest adRequest = new AdRequest.Builder().build();

        // The load is asynchronous; calling showInterstitialAd before onAdLoaded finds the field
        // null and reports a close right away instead of waiting.
        InterstitialAd.load(context, addId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                Log.d("outputmz", "onAdLoaded: ");

                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();// the ad still shows; dismissal reports the close
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // Called without a null check, so setOnInterstitialAdClosed has to run
                        // before a loaded interstitial is shown.
                        onInterstitialAdClosed.onClosed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        // A show failure is reported exactly like a close, so the caller continues
                        // along one path either way.
                        onInterstitialAdClosed.onClosed();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Clearing the field makes a later showInterstitialAd fall back to an immediate
                // close.
                mInterstitialAd = null;
                Log.e("outputmz", "onAdFailedToLoad: " + loadAdError.toString());
            }
        });


    }

    public void showInterstitialAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show((Activity) context);
        } else {
            // With no ad and no listener, the call does nothing.
            if (onInterstitialAdClosed != null) {
                onInterstitialAdClosed.onClosed();
            }
        }
    }

    public void loadAndShowRewardAd(String addId) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        // Not cancelable, so the user waits until one of the two load callbacks cancels it.
        progressDialog.setCancelable(false);
        progressDialog.setTitle("טוען...");
        progressDialog.show();

        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(context, addId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // On a failed load nothing is shown and no listener fires; the caller hears
                // nothing.
                mRewardedAd = null;
                progressDialog.cancel();
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                progressDialog.cancel();
                mRewardedAd = rewardedAd;
                // Attaches a fixed custom data string to the server-side verification of this
                // reward.
                ServerSideVerificationOptions options =
                        new ServerSideVerificationOptions.Builder()
                                .setCustomData("SAMPLE_CUSTOM_DATA_STRING")
                                .build();
                mRewardedAd.setServerSideVerificationOptions(options);
                mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {

                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        mRewardedAd = null;
                        gotReward = false;
                    }

                    @Override
                    public void onAdImpression() {

                    }

                    @Override
                    public void onAdClicked() {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("ad", true);
                        editor.commit();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Example: the user earns the reward and then closes the ad, so onEarned
                        // fires once; closing before earning leaves gotReward false and nothing
                        // fires. The listener has to be set beforehand, as it is called without a
                        // check.
                        if (gotReward) {
                            onEarnedRewardListener.onEarned();
                        }
                        mRewardedAd = null;
                        gotReward = false;
                    }
                });
                // Shows the ad right after loading; the dialog is already gone by this point.
                showRewardAD(mRewardedAd);
            }
        });
    }

    public void showRewardAD(RewardedAd rewardedAd) {
        if (mRewardedAd != null) {
            // The earned-reward callback only records the flag; the listener is notified later, on
            // dismissal.
            mRewardedAd.show((Activity) context, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    gotReward = true;
                }
            });
        }
    }

    public interface OnEarnedRewardListener {
        void onEarned();
    }

    public void setOnEarnedRewardListener(OnEarnedRewardListener onEarnedRewardListener) {
        this.onEarnedRewardListener = onEarnedRewardListener;
    }

    public interface OnInterstitialAdClosed {
        void onClosed();
    }

    public void setOnInterstitialAdClosed(OnInterstitialAdClosed onInterstitialAdClosed) {
        this.onInterstitialAdClosed = onInterstitialAdClosed;
    }
}
