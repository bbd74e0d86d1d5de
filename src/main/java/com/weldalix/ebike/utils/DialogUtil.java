/*
 * Builds progress dialogs in the deblocking_dialog style, each inflated from a layout resource.
 * Each dialog is returned unshown, so the caller must show and dismiss it.
 */
package com.weldalix.ebike.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.weldalix.ebike.R;

public class DialogUtil {

    public static Dialog getDeblockingDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.deblocking_dialog);
        View inflate = View.inflate(context, R.layout.dialog_deblocking_progress, null);
        dialog.setContentView(inflate);
        // Both flags are turned off, so neither an outside touch nor the back key closes the
        // dialog, and only the caller can dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    public static Dialog getDeblockingBattetDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.deblocking_dialog);
        // Reuses the deblocking progress layout and only replaces the text of its dialog_tv view,
        // so the two dialogs differ only in their message.
        View inflate = View.inflate(context, R.layout.dialog_deblocking_progress, null);
        ((TextView) inflate.findViewById(R.id.dialog_tv)).setText("请取走您的电池");
        dialog.setContentView(inflate);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    public static Dialog getWayFindingDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.deblocking_dialog);
        View inflate = View.inflate(context, R.layout.dialog_way_finding, null);
        dialog.setContentView(inflate);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }
}
