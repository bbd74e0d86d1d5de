/*
 * Collects feedback text and submits it with the stored token. The submit button trims the input
 * and calls feedBack only when something remains; the back icon just closes the screen. A
 * successful reply closes the activity. A failed one leaves it open with the text still in place,
 * so it can be sent again.
 */
package com.weldalix.ebike.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.weldalix.ebike.R;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;

/**
 * Sends the typed feedback to user/feedback; empty text is refused.
 */
public class FeedbackActivity extends BaseActivity {
    private EditText etFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        etFeedback = findViewById(R.id.et_feedback);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means input made only of spaces counts as empty and shows the
                // toast instead of sending a request.
                String content = etFeedback.getText().toString().trim();
                if (content.isEmpty()) {
                    showToast("请输入反馈内容");
                } else {
                    feedBack(content);
                }
            }
        });
    }

    private void feedBack(String content) {
        // ProgressSubscriber wraps the listener with this activity as its context. onNext runs
        // only after the server accepts, so finish() never throws away unsent text. The token is
        // read from mPreferences at the moment of the call.
        HttpMethods.getInstance().feedBack(new ProgressSubscriber<String>(new SubscriberOnNextListener<String>() {
            @Override
            public void onNext(String result) {
                showToast("提交成功");
                finish();
            }

            @Override
            public void onError(Throwable e) {
                showError(e);
            }
        }, this), mPreferences.getToken(), content);
    }
}
