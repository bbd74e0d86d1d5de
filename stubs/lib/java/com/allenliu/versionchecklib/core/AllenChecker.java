// Stand-in for versionchecklib V1's AllenChecker: opens the update dialog activity with the given VersionParams.
package com.allenliu.versionchecklib.core;

import android.content.Context;
import android.content.Intent;

public class AllenChecker {
    public static void startVersionCheck(Context context, VersionParams params) {
        Class<?> activityClass = params.customDownloadActivityClass != null
                ? params.customDownloadActivityClass : VersionDialogActivity.class;
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(VersionDialogActivity.PARAMS_KEY, params);
        context.startActivity(intent);
    }
}
