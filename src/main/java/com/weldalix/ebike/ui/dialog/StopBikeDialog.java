package com.weldalix.ebike.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.weldalix.ebike.R;

/**
 * Asks the rider to confirm a temporary stop; "确定" hands on to the listener.
 */
public class StopBikeDialog extends Dialog {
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

        TextView tvMessage = view.findViewById(R.id.tv_stop_bike_message);
        TextView tvCancel = view.findViewById(R.id.tv_stop_bike_cancel);
        TextView tvOk = view.findViewById(R.id.tv_stop_bike_ok);
        tvMessage.setText("确定要临时停车吗？临时停车期间仍会计费");
        tvCancel.setText("取消");
        tvOk.setText("确定");
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.stopBike();
                }
                dismiss();
            }
        });
    }
}
