/*
 * Ends the onboarding flow. The back icon and the start button share the same onClick, which only
 * finishes this activity.
 */
package com.weldalix.ebike.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.weldalix.ebike.R;

/**
 * Last onboarding step: deposit paid and identity verified. Both buttons close it, back to
 * MainActivity (the earlier steps have finished themselves).
 */
public class StepFourthActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_fourth);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_start).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The view id is never checked, so any view registered with this listener closes the
        // screen.
        finish();
    }
}
