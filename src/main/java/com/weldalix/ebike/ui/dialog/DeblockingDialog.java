/*
 * Shows a non-cancelable dialog with a caller-supplied message and a counter that climbs from 0
 * toward 100. While the dialog is shown, a background Timer posts to mHandler about every 520 ms.
 * The handler increments progress and shows it in tvProgress, and at 100 it dismisses the dialog,
 * roughly 52 seconds after showing. conceal() stops the count early, shows 100 and dismisses half
 * a second later. show() and dismiss() both reset the shared progress and isWork fields.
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

import com.weldalix.ebike.R;

import java.util.Timer;
import java.util.TimerTask;

public class DeblockingDialog extends Dialog {
    /**
     * Gate read by the timer thread; set true by show() and cleared by dismiss() or conceal(), so
     * the counter stops as soon as either is called.
     */
    private boolean isWork;
    private int progress = 0;
    private Context context;
    private String text;
    private TextView tvProgress;
    private Timer timer;
    private TextView textView;

    public DeblockingDialog(@NonNull Context context, int themeResId, String text) {
        super(context, themeResId);
        this.context = context;
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_deblocking, null);
        setContentView(view);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        tvProgress = view.findViewById(R.id.tv_progress);
        textView = view.findViewById(R.id.dialog_tv);
        textView.setText(text);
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
                // The timer thread only posts a message; the increment and text update run in
                // mHandler, on the looper of the thread that built the dialog. Reaching exactly
                // 100 there calls dismiss(), which clears isWork and stops further posts.
                if (isWork && progress <= 100) {
                    mHandler.sendEmptyMessage(0);
                }
            }
        }, 500, 520);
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
                    progress++;
                    tvProgress.setText(progress + "");
                    if (progress == 100) {
                        dismiss();
                    }
                    break;
                default:
            }
        }
    };

    @Override
    public void show() {
        progress = 0;
        isWork = true;
        super.show();

    }

    @Override
    public void dismiss() {
        isWork = false;
        progress = 0;
        tvProgress.setText(progress + "");
        super.dismiss();
    }

    /**
     * Clears isWork first so the next timer tick posts nothing, then shows 100 for 500 ms before
     * dismiss() resets the counter to 0.
     */
    public void conceal() {
        isWork = false;
        tvProgress.setText("100");
        //延时隐藏
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 500);
    }
}
