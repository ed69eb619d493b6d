/*
 * Shows short toasts from text or a string resource without a caller-supplied Context, using the
 * static one set by BaseActivity.
 */
package com.solnoria.xh.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /** 应用的 Context，BaseActivity 创建时设置 */
    public static Context context;

    public static void show(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
