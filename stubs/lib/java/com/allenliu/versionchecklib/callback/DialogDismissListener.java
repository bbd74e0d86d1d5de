// Stand-in for versionchecklib V1's DialogDismissListener: the update dialog was dismissed without updating.
package com.allenliu.versionchecklib.callback;

import android.content.DialogInterface;

public interface DialogDismissListener {
    void dialogDismiss(DialogInterface dialog);
}
