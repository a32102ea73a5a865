// Plain stand-in for Play Core's OnCompleteListener,
// written for this project because no registry here serves it.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
