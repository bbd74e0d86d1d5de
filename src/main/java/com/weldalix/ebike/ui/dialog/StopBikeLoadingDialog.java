/*
 * Shows a non-cancelable countdown from 120 while a stop request is pending. A Timer started in
 * onStart posts to mHandler every second after a 500 ms delay. The handler shows the current value
 * and then decrements it, and on reaching 0 it shows a failure toast and dismisses. show() and
 * dismiss() reset progress to 120 and toggle isWork, which the timer checks before posting.
 */
package com.weldalix.ebike.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.weldalix.ebike.R;

import java.util.Timer;
import java.util.TimerTask;

public class StopBikeLoadingDialog extends Dialog {
    private boolean isWork;
    private int progress = 120;
    private Context context;
    private TextView tvProgress;
    private Timer timer;

    public StopBikeLoadingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_stop_bike_loading, null);
        setContentView(view);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        tvProgress = view.findViewById(R.id.tv_progress);
    }

    /**
     * The timer runs only while the dialog is shown: onStart starts it and onStop cancels it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // progress > 0 stops posting once the countdown has reached 0, even if the timer
                // ticks again before onStop cancels it.
                if (isWork && progress > 0) {
                    mHandler.sendEmptyMessage(0);
                }
            }
        }, 500, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Displays before decrementing: the first tick shows 120 and the 120th shows
                    // 1, after which progress becomes 0. The failure is therefore reported about
                    // 120.5 seconds after show(). The toast says the temporary stop failed and
                    // asks the user to try again.
                    tvProgress.setText(progress + "");
                    progress--;
                    if (progress == 0) {
                        Toast.makeText(context, "临时停车失败，请重新操作", Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                    break;
                default:
            }
        }
    };

    @Override
    public void show() {
        progress = 120;
        isWork = true;
        super.show();

    }

    @Override
    public void dismiss() {
        isWork = false;
        progress = 120;
        tvProgress.setText(progress + "");
        super.dismiss();
    }
}
