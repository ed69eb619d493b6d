/*
 * End-to-end tests of event sign-in against a local SignInServer: a console.log message from the
 * page opens the sign-in dialog, the dialog checks its fields, and the sign-in button goes through
 * ApiClient to the server and back through EventBus into a prompt dialog. setUp starts the server
 * on a free port, points Config.serverUrl at it and plants a location fix; start builds a screen
 * and sends a message matching that fix. send clicks and then polls the main looper, because the
 * reply arrives from ApiClient's background thread.
 */
package com.solnoria.xh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solnoria.xh.activity.DetailActivity;
import com.solnoria.xh.activity.HomepageActivity;
import com.solnoria.xh.base.BaseActivity;
import com.solnoria.xh.util.Config;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Longitude, latitude and event id joined by "&": the coordinates match the fix set in setUp,
     * and the server records the sign-in under "7".
     */
    private static final String HERE = "121.4737&31.2304&7";

    private final SignInServer signInServer = new SignInServer();
    private HttpServer server;
    private ActivityController<? extends Activity> controller;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the server URL.
        server = signInServer.start(0);
        Config.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        Location fix = new Location("gps");
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        BaseActivity.locations = fix;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop(0);
    }

    private Dialog start(Class<? extends Activity> screen) throws Exception {
        controller = Robolectric.buildActivity(screen).setup();
        web = controller.get().findViewById(R.id.wv_details_content_layout);
        // The fix-matching message opens the sign-in dialog, which is then returned as the latest
        // dialog.
        log(HERE);
        return ShadowDialog.getLatestDialog();
    }

    /** the page's console.log(...) through the JS bridge, on a thread of its own as in a web view */
    private void log(String msg) throws Exception {
        // The page's console bridge is taken from the web view's registered JavaScript interfaces,
        // and its log method is called by reflection.
        Object bridge = shadowOf(web).getJavascriptInterface("console");
        Method log = bridge.getClass().getMethod("log", String.class);
        log.setAccessible(true);
        // get waits for the call to finish; idle then runs what it posted to the main thread, such
        // as the dialog or a prompt.
        Executors.newSingleThreadExecutor().submit(() -> log.invoke(bridge, msg)).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String prompt() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** clicks the sign-in button and waits for the answer on the main thread */
    private static String send(Dialog dialog) throws Exception {
        // The latest alert dialog before the click; a different one appearing marks the answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.login_btn).performClick();
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper so the EventBus result
        // gets handled.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return prompt();
    }

    private static void fill(Dialog dialog, String contact, String phone) {
        ((EditText) dialog.findViewById(R.id.activity_connect)).setText(contact);
        ((EditText) dialog.findViewById(R.id.activity_phone)).setText(phone);
    }

    @Test
    public void homepageSignInIsRecordedOnceByTheServer() throws Exception {
        Dialog dialog = start(HomepageActivity.class);
        assertTrue(dialog.isShowing());
        assertEquals(web.getTitle(), ((TextView) dialog.findViewById(R.id.activity_name)).getText().toString());
        // An empty contact is rejected locally, before any request.
        assertEquals("请填写联系人", send(dialog));

        fill(dialog, "张三", "13800000000");
        assertEquals("签到完成", send(dialog));
        assertFalse(dialog.isShowing());
        // A successful sign-in closes the dialog, and the server holds the phone under event 7.
        assertTrue(signInServer.signIns.get("7").contains("13800000000"));

        // Sending the message again reopens the dialog; the server rejects the repeated phone, and
        // its message is shown after the failure prefix.
        log(HERE);
        fill(dialog, "张三", "13800000000");
        assertEquals("签到失败：该手机号已签到", send(dialog));
    }

    @Test
    public void detailSignInChecksDistanceFixDataAndServer() throws Exception {
        Dialog dialog = start(DetailActivity.class);
        assertEquals("社区活动", ((TextView) dialog.findViewById(R.id.activity_name)).getText().toString());
        fill(dialog, "李四", "");
        // A missing phone is rejected locally as well.
        assertEquals("请填写手机号", send(dialog));
        fill(dialog, "李四", "13900000000");
        // Nothing listens on port 1 here, so ApiClient reports its network error.
        Config.serverUrl = "http://127.0.0.1:1";
        assertEquals("签到失败：网络错误", send(dialog));

        // A latitude 0.009° off is about 1002 m away, beyond the 100 m limit; unparsable text and
        // a missing fix each get their own prompt.
        log("121.4737&31.2394&7");
        assertEquals("签到距离超过100米，签到失败", prompt());
        log("abc");
        assertEquals("数据错误，请重新加载", prompt());
        BaseActivity.locations = null;
        log(HERE);
        assertEquals("定位信息错误，请重新进入后尝试", prompt());
    }
}
