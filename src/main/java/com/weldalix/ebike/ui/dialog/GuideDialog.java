/*
 * Dialog that inflates the guide layout and dismisses itself when its OK text is tapped. It has no
 * callback, so callers learn nothing about how it was closed.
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
 * First-run guide: one screen explaining how to scan and rent, closed with "知道了".
 */
public class GuideDialog extends Dialog {

    public GuideDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_guide, null);
        setContentView(view);
        // A touch outside does not close it, so the OK text or the back key are the only ways out;
        // cancelable is left on.
        setCanceledOnTouchOutside(false);
        view.findViewById(R.id.tv_guide_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
