/*
 * Holds app-wide settings as static fields: the server base URL, which tests reassign, and the
 * screen size filled in by initScreen.
 */
package com.solnoria.xh.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Config {

    /** 应用服务器地址 */
    public static String serverUrl = "http://203.0.113.1:9510";

    public static int screenWidth;
    public static int screenHeight;

    public static void initScreen(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Pixel sizes of the current display; both stay 0 until initScreen runs.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}
