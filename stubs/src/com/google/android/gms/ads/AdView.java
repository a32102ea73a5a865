// Plain stand-in for the Mobile Ads SDK's AdView,
// written for this project because no registry here serves it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** A grey placeholder box with the word "פרסומת"; a click is an ad click. */
public class AdView extends TextView {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("פרסומת");
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFE0E0E0);
        setTextColor(0xFF333333);
        setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
        setClickable(true);
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdClicked();
            }
        });
        return true;
    }
}
