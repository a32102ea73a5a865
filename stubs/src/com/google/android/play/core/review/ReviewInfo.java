// Plain stand-in for Play Core's ReviewInfo,
// written for this project because no registry here serves it.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
