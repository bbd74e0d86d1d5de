/*
 * Declares one no-argument callback, onCancelProgress, that implementers fill in to react to
 * cancellation.
 */
package com.weldalix.ebike.http.progress;

public interface ProgressCancelListener {
    void onCancelProgress();
}
