// Plain stand-in for Play Core's Task,
// written for this project because no registry here serves it.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/** A task that is complete and successful from the start; listeners are posted. */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
