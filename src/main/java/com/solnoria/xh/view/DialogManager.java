/*
 * Returns a Dialog with the dialog_blank layout already set but not yet shown; filling and showing
 * it is left to the caller.
 */
package com.solnoria.xh.view;

import android.app.Dialog;
import android.content.Context;

import com.solnoria.xh.R;

public class DialogManager {

    /** 空白对话框，内容放入 ll_blank */
    public static Dialog blankDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_blank);
        return dialog;
    }
}
