/*
 * A Dialog that ignores the back key unless bCancelable is set true; the field starts false, so
 * back does nothing by default.
 */
package com.my.androidutils;

import android.app.Dialog;
import android.content.Context;

public class UncancelableDialog extends Dialog {
    public boolean bCancelable;// 是否可以按返回键取消dialog

    public UncancelableDialog(Context context) {
        super(context);
    }

    @Override
    public void onBackPressed() {
        if (bCancelable) {
            super.onBackPressed();
        }
    }
}
