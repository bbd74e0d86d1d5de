package com.weldalix.ebike.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.weldalix.ebike.R;

/**
 * Shows a bundled page chosen by the "web_type" extra: 1 deposit protocol, 2 recharge protocol,
 * 3 billing rule.
 */
public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String title;
        String page;
        // A missing extra defaults to 3. Every value other than 1 and 2 falls to the default case,
        // so an unknown type shows the billing rule instead of failing.
        switch (getIntent().getIntExtra("web_type", 3)) {
            case 1:
                title = "押金说明";
                page = "deposit";
                break;
            case 2:
                title = "充值协议";
                page = "recharge";
                break;
            default:
                title = "计费规则";
                page = "rule";
                break;
        }
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((WebView) findViewById(R.id.web_view)).loadUrl("file:///android_asset/web/" + page + ".html");
    }
}
