/*
 * Hosts the main web site in a WebView and routes page links to native screens. init records the
 * top-level page URLs, sets up the WebView clients and a "console" JavaScript bridge, and loads
 * the home page; onCreate then opens LeadActivity on top. shouldOverrideUrlLoading sends
 * custom-scheme links to MapActivity, UnityPlayerActivity or DetailActivity, dials tel: links, and
 * loads the rest in place. onPageFinished and onReceivedError keep curUrl current, so onKeyDown
 * can skip history on top-level pages and ask for two presses within a second to exit. The sign-in
 * flow through ConsoleInterface, showSign, signIn and the EventBus handlers works as in
 * DetailActivity, except that the dialog title comes from the page.
 */
package com.solnoria.xh.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnoria.xh.R;
import com.solnoria.xh.UnityPlayerActivity;
import com.solnoria.xh.api.ApiClient;
import com.solnoria.xh.api.ApiCode;
import com.solnoria.xh.base.BaseActivity;
import com.solnoria.xh.bean.MyError;
import com.solnoria.xh.util.ToastUtils;
import com.solnoria.xh.util.Utils;
import com.solnoria.xh.view.DialogManager;
import com.solnoria.xh.view.MyWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class HomepageActivity extends BaseActivity {

    private MyWebView web;
    private ProgressBar bar;
    /**
     * Base site address; the home page and every entry in indexList are built from it.
     */
    private String webUrl = "http://203.0.113.1:9510";
    private Dialog dialog;
    private String phone;
    private String id;
    /**
     * Last finished or failed URL; onKeyDown compares it with indexList.
     */
    private String curUrl = "";
    /**
     * Top-level pages where the back key exits through the double-press check instead of stepping
     * through web history.
     */
    private List<String> indexList = new ArrayList<>();
    /**
     * Time of the previous back press in the exit sequence; its starting value of 0 makes the
     * first press always show the toast.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        init();
        // Started after init, so the home page begins loading while LeadActivity covers it.
        startActivity(LeadActivity.class);
    }

    private void init() {
        // 首页级页面，在这些页面按返回键不再后退网页
        indexList.add(webUrl + "?android=1");
        // Entries must match curUrl exactly, query string included, because List.contains compares
        // whole strings.
        indexList.add(webUrl + "/News?tid=1,2,3,4,5,6,13&title=%E6%96%B0%E9%97%BB%E2%80%A2%E6%B4%BB%E5%8A%A8");
        indexList.add(webUrl + "/ShoppingCenter/MerchantList");
        indexList.add(webUrl + "/Life");
        indexList.add(webUrl + "/home/login?desturl=http%3a%2f%2f203.0.113.1%3a9510%2fCustomer");
        web = (MyWebView) getViewById(R.id.wv_details_content_layout);
        bar = (ProgressBar) getViewById(R.id.myProgressBar);
        web.clearHistory();
        // Default cache mode lets these pages come from the cache, unlike DetailActivity, which
        // always fetches.
        web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        //支持javascript
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            /* 不跳转*/
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("url_", url);
                // The checks run in order and the first marker found wins. For example, a URL
                // containing both "tel:" and the opendetail marker dials rather than opening
                // DetailActivity.
                if (getNetworkType() == 0) {
                    getViewById(R.id.net_error_ll).setVisibility(View.VISIBLE);
                } else if (url.contains("xinhong://map")) {
                    startActivity(MapActivity.class);
                } else if (url.contains("xinhong://ar")) {
                    // The second argument is the only difference between the ar ("0") and treasure
                    // ("1") links; the WebView does not navigate for either.
                    UnityPlayerActivity.newIntent(HomepageActivity.this, "0");
                } else if (url.contains("xinhong://treasure")) {
                    UnityPlayerActivity.newIntent(HomepageActivity.this, "1");
                } else if (url.contains("tel:")) {
                    if (isCheckPermisson(Manifest.permission.CALL_PHONE)) {
                        call(url);
                    } else {
                        phone = url;
                        requestPermission(new String[]{
                                Manifest.permission.CALL_PHONE,
                        }, 1001);
                    }
                } else if (url.contains("xinhong://opendetail")) {
                    // The whole URL, prefix included, goes in the "url" extra; DetailActivity
                    // strips the prefix itself.
                    Intent i = new Intent(HomepageActivity.this, DetailActivity.class);
                    i.putExtra("url", url);
                    startActivity(i);
                } else if (url.contains("detile-shequhuodong.html")) {
                    // URLs containing this page name also open in DetailActivity instead of here,
                    // passed unchanged, so DetailActivity's prefix replace leaves them as they
                    // are.
                    Intent i = new Intent(HomepageActivity.this, DetailActivity.class);
                    i.putExtra("url", url);
                    startActivity(i);
                } else {
                    // finish only schedules closing, so the URL is still loaded below.
                    if (url.contains("xinhong://closepage")) {
                        finish();
                    }
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("onPageFinished:", url);
                // Recording the URL here also covers the initial loadUrl, which does not pass
                // through shouldOverrideUrlLoading.
                curUrl = url;
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.i("onReceivedError:", failingUrl);
                // A failed top-level page still counts for the indexList check in onKeyDown.
                curUrl = failingUrl;
                getViewById(R.id.net_error_ll).setVisibility(View.VISIBLE);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    Log.i("head:", view.getTitle());
                    Log.i("head1:", view.getUrl());
                    bar.setVisibility(View.GONE);
                } else {
                    if (View.VISIBLE != bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setUseWideViewPort(false);
        web.getSettings().setBuiltInZoomControls(false);
        web.getSettings().setSupportZoom(false);
        web.getSettings().setDisplayZoomControls(false);
        web.getSettings().setDomStorageEnabled(true);

        // Registered as "console", so page calls to console.log reach ConsoleInterface.log.
        web.addJavascriptInterface(new ConsoleInterface(), "console");

        // Loads exactly the first indexList entry, so back on the home page goes straight to the
        // exit prompt.
        web.loadUrl(webUrl + "?android=1");
    }

    private void call(String phone) {
        // An empty URL shows a "not yet available" prompt instead of dialing.
        if (TextUtils.isEmpty(phone)) {
            showPromptDialog("在线预约暂时未开通");
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CALL);
            intent.setData(Uri.parse(phone));
            startActivity(intent);
        }
    }

    private void showSign(String msg) {
        // The split runs before the emptiness check, so an empty msg falls to the last else.
        // Example: "120.5&30.2&42" gives parts[0] "120.5", parts[1] "30.2" and id "42".
        String[] parts = msg.split("&");
        if (!TextUtils.isEmpty(msg) && msg.contains("&") && parts.length > 2) {
            id = parts[2];
            if (locations != null && !TextUtils.isEmpty(parts[1]) && !TextUtils.isEmpty(parts[0])){
                double distance;
                try {
                    // parts[1] goes in the position paired with the device latitude and parts[0]
                    // in the one paired with the longitude; a non-numeric field is caught below. A
                    // distance of exactly 100 still signs in.
                    distance = Utils.gps2m(Double.parseDouble(parts[1]), Double.parseDouble(parts[0]), locations.getLatitude(), locations.getLongitude());
                } catch (NumberFormatException e) {
                    showPromptDialog("数据错误，请重新加载");
                    return;
                }
                if (distance > 100) {
                    showPromptDialog("签到距离超过100米，签到失败");
                } else {
                    signIn();
                }
            } else {
                showPromptDialog("定位信息错误，请重新进入后尝试");
            }
        } else {
            showPromptDialog("数据错误，请重新加载");
        }
    }
    private void signIn() {
        // The dialog is built once and reused, and each call swaps in a newly inflated form so
        // earlier input does not carry over.
        if (dialog == null) {
            dialog = DialogManager.blankDialog(this);
        }
        LinearLayout ll = dialog.findViewById(R.id.ll_blank);
        View view = LinearLayout.inflate(this, R.layout.dialog_sign_in, null);
        ll.removeAllViews();
        ll.addView(view);
        Button sign = view.findViewById(R.id.login_btn);
        TextView name = view.findViewById(R.id.activity_name);
        EditText connect = view.findViewById(R.id.activity_connect);
        // This local phone shadows the field that holds the tel: URL; the listener below uses the
        // EditText.
        EditText phone = view.findViewById(R.id.activity_phone);

        sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCheckText(connect, "请填写联系人") && isCheckText(phone, "请填写手机号")) {
                    // Submits only while the dialog is on screen. Success dismisses it in onEvent,
                    // and a failure leaves it open.
                    if (dialog != null && dialog.isShowing()) {
                        ApiClient.CommunityEventsActual(id, connect.getText().toString().trim(), phone.getText().toString().trim());
                    }
                }
            }
        });
        // The title is the current page's title, so it reflects whichever page sent the sign-in
        // message.
        name.setText(web.getTitle());


        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }


    }

    private boolean isCheckText(EditText editText, String msg) {
        boolean flag = true;
        // Prompts with msg and returns false only for empty text; whitespace-only input passes
        // here.
        if (TextUtils.isEmpty(editText.getText().toString())) {
            showPromptDialog(msg);
            flag = false;
        }
        return flag;
    }

    @Subscribe
    public void onEvent(Map<String, Object> map) {
        // Unboxes the "code" entry; only the sign-in request code is acted on.
        int requestCode = (int) map.get("code");
        if (requestCode == ApiCode.CommunityEventsActual) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            showPromptDialog("签到完成");
        }
    }

    @Subscribe
    public void onEvent(MyError myError) {
        if (myError.getRequestCode() == ApiCode.CommunityEventsActual) {
            showPromptDialog("签到失败：" + myError.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,@NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1001:
                // Only the first grant result is read, matching the single permission requested
                // with code 1001; the stored tel: URL is dialed on success.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    call(phone);
                } else {
                    ToastUtils.show("拨号权限申请失败");
                }
                break;
        }
    }
    /**
     * 点击返回上一页面而不是退出浏览器
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ii("onKeyDown:" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed, and an open error layout is closed before anything else.
            if (getViewById(R.id.net_error_ll).getVisibility() == View.VISIBLE) {
                getViewById(R.id.net_error_ll).setVisibility(View.GONE);
            } else if (web != null && web.canGoBack() && !indexList.contains(curUrl)) {
                web.goBack();
            } else {
                // Example: with lastClickTime 0, a press at time T shows the toast and stores T. A
                // second press at T+600 is not over 1000 and finishes; one at T+1200 would show
                // the toast again instead.
                if ((System.currentTimeMillis() - lastClickTime) > 1000) {
                    lastClickTime = System.currentTimeMillis();
                    ToastUtils.show(R.string.double_click);
                } else {
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 供Js调用的接口
     */
    private class ConsoleInterface {
        /**
         * Runs on the WebView's JavaScript bridge thread, so showSign, which shows dialogs, is
         * posted to the UI thread.
         */
        @JavascriptInterface
        public void log(String msg) {
            ii("---------------------" + msg);//格式 ：经度&纬度&id
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSign(msg.trim());
                }
            });
        }
    }
}
