/*
 * Sends the community-event sign-in form to the app server on a background thread and reports the
 * outcome through EventBus on the main thread. CommunityEventsActual builds a URL-encoded form,
 * post does the blocking HTTP exchange and parses the JSON reply, and the result is handed to a
 * main-Looper Handler before it is posted, so subscribers run on the UI thread. Success is a Map
 * holding the ApiCode; every failure becomes a MyError carrying the same code.
 */
package com.solnoria.xh.api;

import android.os.Handler;
import android.os.Looper;

import com.solnoria.xh.bean.MyError;
import com.solnoria.xh.util.Config;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ApiClient {

    /**
     * Bound to the main Looper, so runnables posted here run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 社区活动签到，结果在主线程通过 EventBus 发出：成功为 Map（code），失败为 MyError */
    public static void CommunityEventsActual(final String id, final String contact, final String phone) {
        // Each call starts its own thread; there is no queue, so two quick calls run at the same
        // time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    JSONObject reply = post("/CommunityEvents/Actual",
                            "id=" + encode(id) + "&contact=" + encode(contact) + "&phone=" + encode(phone));
                    // A reply without a success field counts as failure, since optBoolean defaults
                    // to false; the server's message, or an empty string if absent, goes into the
                    // error.
                    if (reply.optBoolean("success")) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("code", ApiCode.CommunityEventsActual);
                        result = map;
                    } else {
                        result = new MyError(ApiCode.CommunityEventsActual, reply.optString("message"));
                    }
                } catch (Exception e) {
                    // Any exception, whether a timeout, a bad URL or unparsable JSON, maps to the
                    // same network-error message.
                    result = new MyError(ApiCode.CommunityEventsActual, "网络错误");
                }
                // Copied into a final local so the inner runnable can capture it.
                final Object event = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(event);
                    }
                });
            }
        }).start();
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Config.serverUrl + path).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // Enabling output makes HttpURLConnection send a POST whose body is the form string as
        // UTF-8.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, so the loop stops on any result that is not
            // positive.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        } finally {
            // Disconnect runs even when reading fails; an error status makes getInputStream throw,
            // which the caller turns into a MyError.
            conn.disconnect();
        }
        return new JSONObject(body.toString("UTF-8"));
    }
}
