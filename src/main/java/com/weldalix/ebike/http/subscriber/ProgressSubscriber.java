/*
 * Bridges an Rx request to a listener. onStart shows the dialog when a context was given, and
 * onNext forwards each result. onError and onCompleted close the dialog, and onError also forwards
 * the error. Cancelling the dialog unsubscribes, so the listener hears nothing more from that
 * request.
 */
package com.weldalix.ebike.http.subscriber;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.weldalix.ebike.http.progress.ProgressCancelListener;

import rx.Subscriber;

/**
 * Hands a request's result to a SubscriberOnNextListener. The two-argument constructor (called
 * from activities) shows a progress dialog while the request runs; cancelling it unsubscribes.
 * The three-argument one (callers pass null) shows none.
 */
public class ProgressSubscriber<T> extends Subscriber<T> implements ProgressCancelListener {

    private SubscriberOnNextListener<T> mListener;
    private Context context;
    private ProgressDialog mDialog;

    public ProgressSubscriber(SubscriberOnNextListener<T> listener, Context context) {
        this.mListener = listener;
        this.context = context;
    }

    /**
     * noProgress is ignored; what matters is that context stays null, so showProgressDialog
     * returns at once.
     */
    public ProgressSubscriber(SubscriberOnNextListener<T> listener, Context context, Object noProgress) {
        this.mListener = listener;
    }

    private void showProgressDialog() {
        if (context == null) {
            return;
        }
        mDialog = new ProgressDialog(context);
        mDialog.setMessage("请稍候...");
        // Touches outside the dialog are ignored. The back key still cancels it, which reaches
        // onCancelProgress.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelProgress();
            }
        });
        mDialog.show();
    }

    private void dismissProgressDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            // Cleared so a second dismiss, or an error after completion, does nothing.
            mDialog = null;
        }
    }

    @Override
    public void onStart() {
        showProgressDialog();
    }

    @Override
    public void onCompleted() {
        dismissProgressDialog();
    }

    @Override
    public void onError(Throwable e) {
        dismissProgressDialog();
        mListener.onError(e);
    }

    @Override
    public void onNext(T t) {
        // The dialog stays up after a result and closes only in onCompleted or onError.
        mListener.onNext(t);
    }

    @Override
    public void onCancelProgress() {
        unsubscribe();
    }
}
