// Plain stand-in for Play Core's OnSuccessListener,
// written for this project because no registry here serves it.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
