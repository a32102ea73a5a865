// Plain stand-in for Play Core's ReviewManagerFactory,
// written for this project because no registry here serves it.
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
