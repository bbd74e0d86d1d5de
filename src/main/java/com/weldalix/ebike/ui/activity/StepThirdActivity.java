/*
 * Handles the real-name verification step. The user enters a name and an ID number, which are
 * checked locally, shown for confirmation in a dialog and then sent to the server. On success the
 * stored userAuth flag becomes 1. The screen then either just closes (when comeFrom is 1) or goes
 * on to StepFourthActivity. findView wires the inputs and starts a pulsing animation; initDialog
 * builds the confirmation dialog that the submit button opens.
 */
package com.weldalix.ebike.ui.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldalix.ebike.R;
import com.weldalix.ebike.http.ApiException;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.utils.LogUtil;

public class StepThirdActivity extends BaseActivity {
    private ImageView ivBack;
    private ImageView thirdItem;
    private ObjectAnimator scaleAnim;
    private EditText etName;
    private EditText etProof;
    private TextView tvSure;
    private TextView dialogName, dialogProof;
    private Dialog dialog;
    private LinearLayout llTop;
    /**
     * The value comes from the intent and defaults to 0. A value of 1 hides the top section and
     * makes a successful check simply close this screen.
     */
    private int comeFrom = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_third);
        comeFrom = getIntent().getIntExtra("comeFrom", 0);
        findView();
        // initDialog runs after findView. The submit listener uses the dialog and its text views
        // only when clicked, and by then they are set.
        initDialog();
    }

    private void findView() {
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        thirdItem = findViewById(R.id.third_item);
        scaleView(thirdItem);
        etName = findViewById(R.id.et_name);
        etProof = findViewById(R.id.et_proof);
        llTop = findViewById(R.id.ll_top);
        if (comeFrom == 1) {
            llTop.setVisibility(View.GONE);
        }
        tvSure = findViewById(R.id.tv_sure);
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getName and getProof each show a toast and return an empty string for bad input.
                // Because && short-circuits, an empty name shows only the name toast and the ID
                // number is not checked.
                if (!getName().isEmpty() && !getProof().isEmpty()) {
                    dialogName.setText(getName());
                    dialogProof.setText(getProof());
                    dialog.show();
                }
            }
        });
    }

    private void initDialog() {
        dialog = new Dialog(this, R.style.loading_dialog);
        View view = View.inflate(this, R.layout.dialog_proof_sure, null);
        dialog.setContentView(view);
        // Touching outside does not close the dialog, so the user must press cancel or OK.
        dialog.setCanceledOnTouchOutside(false);
        dialogName = view.findViewById(R.id.d_name);
        dialogProof = view.findViewById(R.id.d_proof);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.tv_Ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are read again from the input fields rather than from the dialog
                // text, which means they pass through the same checks a second time.
                dialog.dismiss();
                auth(getName(), getProof());
            }
        });
    }

    private void auth(String name, String idcard) {
        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<String>() {
            @Override
            public void onError(Throwable e) {
                // The code is logged only for an ApiException, while the message is logged for
                // every error.
                if (e instanceof ApiException) {
                    int code = ((ApiException) e).getCode();
                    LogUtil.d("authprpf , Throwable =  " + code);
                }
                LogUtil.d("authprpf , Throwable =  " + e.getMessage());
                showToast("实名认证失败！");
            }

            @Override
            public void onNext(String result) {
                LogUtil.d("authprpf , result =  " + result);
                showToast("实名认证成功！");
                // Setting this to 1 is what makes StepSecondActivity skip this step and route to
                // StepFourthActivity from then on.
                mPreferences.setUserAuth(1);
                if (comeFrom == 1) {
                    finish();
                } else {
                    startActivity(new Intent(StepThirdActivity.this, StepFourthActivity.class));
                    finish();
                }
            }
        };
        HttpMethods.getInstance().auth(new ProgressSubscriber(subscriberOnNextListener, this), mPreferences.getToken(), name, idcard);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stops the endlessly repeating animation that scaleView started from findView, and
        // it relies on findView having run in onCreate.
        scaleAnim.cancel();
    }

    /**
     * 可伸缩View
     *
     * @param view
     */
    private void scaleView(View view) {
        PropertyValuesHolder pvhx = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f, 0.5f);
        PropertyValuesHolder pvhy = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f, 0.5f);
        // The animator is kept in a field so that onDestroy can cancel it.
        scaleAnim = ObjectAnimator.ofPropertyValuesHolder(view, pvhx, pvhy);
        scaleAnim.setDuration(1000);
        scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
        scaleAnim.start();
    }

    private String getName() {
        // Surrounding whitespace is trimmed and every remaining ASCII space is removed, so " a b c
        // " becomes "abc".
        String s = etName.getText().toString().trim().replace(" ", "");
        if (s.isEmpty()) {
            showToast("请输入姓名！");
            return "";
        }
        return s;
    }

    private String getProof() {
        // The input is cleaned the same way as the name and then must pass verForm. Any failing
        // value, including an empty one, comes back as an empty string.
        String s = etProof.getText().toString().trim().replace(" ", "");
        if (!verForm(s)) {
            showToast("请输入正确身份证号码！");
            return "";
        }
        return s;
    }

    /**
     * 验证身份证号码
     * 15位：^\\d{15}$
     * 18位：^\\d{17}[0-9Xx]$
     * 总：^\\d{15}$|^\\d{17}[0-9Xx]$
     *
     * @param num
     * @return
     */
    public static boolean verForm(String num) {
        // matches() needs the whole string to fit one of the two patterns. Fifteen digits pass,
        // and so do seventeen digits followed by a digit or X/x. Sixteen digits fail. Only the
        // length and characters are checked.
        String reg = "^\\d{15}$|^\\d{17}[0-9Xx]$";
        return num.matches(reg);
    }
}
