/*
 * Callback pair that receives either a typed result through onNext or a Throwable through onError.
 */
package com.weldalix.ebike.http.subscriber;

public interface SubscriberOnNextListener<T> {
    void onNext(T t);

    void onError(Throwable e);
}
