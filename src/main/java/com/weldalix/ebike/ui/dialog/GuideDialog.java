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
        setCanceledOnTouchOutside(false);

        TextView tvTitle = view.findViewById(R.id.tv_guide_title);
        TextView tvContent = view.findViewById(R.id.tv_guide_content);
        TextView tvOk = view.findViewById(R.id.tv_guide_ok);
        tvTitle.setText("用车指南");
        tvContent.setText("1. 在地图上找到附近的车辆或换电柜，点击图标查看步行路线\n"
                + "2. 点击\"扫码解锁\"，扫描车身上的二维码即可用车\n"
                + "3. 骑行中可\"临时停车\"，到达停车区域后关锁结束行程\n"
                + "4. 在电池页扫描换电柜上的二维码即可租用电池");
        tvOk.setText("知道了");
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
