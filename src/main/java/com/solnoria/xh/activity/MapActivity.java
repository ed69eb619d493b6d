/*
 * Shows the shared location fix as a marker on a web map page, or only a prompt dialog when no fix
 * has been recorded yet.
 */
package com.solnoria.xh.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebViewClient;

import com.solnoria.xh.R;
import com.solnoria.xh.base.BaseActivity;
import com.solnoria.xh.view.MyWebView;

/** 地图：在网页地图上标出当前定位 */
public class MapActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        // locations is the static fix kept by BaseActivity; without it the web view is never
        // loaded.
        if (locations == null) {
            showPromptDialog("定位信息错误，请重新进入后尝试");
            return;
        }
        MyWebView web = (MyWebView) getViewById(R.id.wv_details_content_layout);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        // Longitude comes before latitude, e.g. lat 31.2304 and lng 121.4737 give
        // position=121.4737,31.2304, marked as WGS84 coordinates.
        web.loadUrl("https://uri.amap.com/marker?position=" + locations.getLongitude() + ","
                + locations.getLatitude() + "&coordinate=wgs84");
    }
}
