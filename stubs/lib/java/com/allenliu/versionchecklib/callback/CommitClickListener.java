// Stand-in for versionchecklib V1's CommitClickListener: the update dialog's confirm button was pressed.
package com.allenliu.versionchecklib.callback;

public interface CommitClickListener {
    void onCommitClick();
}
