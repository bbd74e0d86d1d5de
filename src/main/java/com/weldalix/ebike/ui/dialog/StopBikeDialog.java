/*
 * Confirmation dialog: the cancel text only dismisses, while the OK text calls the stopBike
 * listener given at construction and then dismisses. Nothing in the dialog stops the bike itself;
 * the caller's listener does that work.
 */
package com.weldalix.ebike.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;

import com.weldalix.ebike.R;

/**
 * Asks the rider to confirm a temporary stop; "确定" hands on to the listener.
 */
public class StopBikeDialog extends Dialog {
    /**
     * Used only by the OK button; a null listener makes that tap throw a NullPointerException.
     */
    private stopBike listener;

    public interface stopBike {
        void stopBike();
    }

    public StopBikeDialog(@NonNull Context context, int themeResId, stopBike listener) {
        super(context, themeResId);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_stop_bike, null);
        setContentView(view);
        setCanceledOnTouchOutside(false);
        view.findViewById(R.id.tv_stop_bike_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.tv_stop_bike_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss(), so it can still open another screen or
                // dialog while this one is showing.
                listener.stopBike();
                dismiss();
            }
        });
    }
}
