/*
 * Robolectric tests for the home screen and what it launches: the splash screen and its delay,
 * location permission and the shared fix, progress and error display, routing of in-page links to
 * other screens or the dialer, the map screen, and back-key handling. setUp builds a resumed
 * HomepageActivity before each test and tearDown destroys it. open makes the page follow a link
 * and returns whatever activity that started, so each routing check reads the launched intent.
 * mapShowsTheFixOrThePrompt sets BaseActivity.locations itself, since that field is static.
 */
package com.solnoria.xh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnoria.xh.activity.DetailActivity;
import com.solnoria.xh.activity.HomepageActivity;
import com.solnoria.xh.activity.LeadActivity;
import com.solnoria.xh.activity.MapActivity;
import com.solnoria.xh.base.BaseActivity;
import com.solnoria.xh.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomepageActivityTest {

    private ActivityController<HomepageActivity> controller;
    private HomepageActivity activity;
    private WebView web;
    private View errorPanel;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(HomepageActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.wv_details_content_layout);
        errorPanel = activity.findViewById(R.id.net_error_ll);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Clears earlier recorded launches first, so the returned intent, or null, belongs to this
     * link only; every link passed here must be reported as handled.
     */
    private Intent open(String url) {
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startLoadsHomePageAndSplashClosesAfterThreeSeconds() throws Exception {
        // Starting the home screen loads the server root with android=1 and launches the splash
        // screen.
        assertEquals("http://203.0.113.1:9510?android=1", shadowOf(web).getLastLoadedUrl());
        Intent splash = shadowOf(activity).getNextStartedActivity();
        LeadActivity lead = Robolectric.buildActivity(LeadActivity.class, splash).setup().get();
        ImageView image = lead.findViewById(R.id.image);
        assertEquals(R.mipmap.lead, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The splash also records the screen size in Config.
        assertTrue(Config.screenWidth > 0 && Config.screenHeight > 0);
        // The splash must still be open after 2.5 s; the loop then polls up to 60 times at 50 ms,
        // so the close must land before about 5.5 s, and idle runs whatever was posted to the main
        // looper meanwhile.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lead.isFinishing());
        for (int i = 0; i < 60 && !lead.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(lead.isFinishing());
    }

    @Test
    public void splashAsksForLocationThenKeepsTheFix() {
        LeadActivity lead = Robolectric.buildActivity(LeadActivity.class).setup().get();
        // The splash asks for location as soon as it starts, fine location first.
        String[] asked = shadowOf(lead).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(lead.getApplication()).grantPermissions(asked);
        // 1000 matches BaseActivity's location request code, so a granted result leads to
        // listening for updates.
        lead.onRequestPermissionsResult(1000, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        // The simulated GPS fix reaches the shared static listener once the main looper is idled.
        shadowOf(lead.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12.5, BaseActivity.locations.getLatitude(), 0);
    }

    @Test
    public void progressBarFollowsPageAndErrorShowsPanel() {
        ProgressBar bar = activity.findViewById(R.id.myProgressBar);
        // Progress below 100 is mirrored on the bar, and 100 hides the bar.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        // A load error shows the error panel.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "http://x/");
        assertEquals(View.VISIBLE, errorPanel.getVisibility());
    }

    @Test
    public void linksRouteToTheirScreens() {
        // opendetail links open DetailActivity with the whole link, scheme included, as the url
        // extra, and so does the detile-shequhuodong.html page.
        Intent detail = open("xinhong://opendetail?url=http://x/d");
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("xinhong://opendetail?url=http://x/d", detail.getStringExtra("url"));
        assertEquals("http://x/detile-shequhuodong.html", open("http://x/detile-shequhuodong.html").getStringExtra("url"));
        // The map link opens MapActivity, a plain http link loads in place, and closepage finishes
        // the home screen.
        assertEquals(MapActivity.class.getName(), open("xinhong://map").getComponent().getClassName());
        open("http://x/news");
        assertEquals("http://x/news", shadowOf(web).getLastLoadedUrl());
        open("xinhong://closepage");
        assertTrue(activity.isFinishing());

        // With no active network, the map link starts nothing and shows the error panel instead.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(open("xinhong://map"));
        assertEquals(View.VISIBLE, errorPanel.getVisibility());
    }

    @Test
    public void arAndTreasureOpenTheUnityPlayerInTheirMode() {
        // The ar and treasure links both open UnityPlayerActivity, with mode "0" and "1"; the
        // player view shows its mode as text.
        assertEquals("0", open("xinhong://ar").getStringExtra("mode"));
        Intent treasure = open("xinhong://treasure");
        ViewGroup content = Robolectric.buildActivity(UnityPlayerActivity.class, treasure).setup().get()
                .findViewById(android.R.id.content);
        assertEquals("Unity player (stand-in), mode 1", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void mapShowsTheFixOrThePrompt() {
        // The marker URL puts longitude before latitude.
        BaseActivity.locations = new Location("gps");
        BaseActivity.locations.setLatitude(31.2304);
        BaseActivity.locations.setLongitude(121.4737);
        WebView map = Robolectric.buildActivity(MapActivity.class).setup().get().findViewById(R.id.wv_details_content_layout);
        assertEquals("https://uri.amap.com/marker?position=121.4737,31.2304&coordinate=wgs84", shadowOf(map).getLastLoadedUrl());
        // With no fix, the map screen shows the prompt dialog.
        BaseActivity.locations = null;
        Robolectric.buildActivity(MapActivity.class).setup();
        assertEquals("定位信息错误，请重新进入后尝试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void telCallsOnceCallPermissionIsGranted() {
        // A tel link without call permission requests CALL_PHONE with code 1001; a denial shows a
        // toast, and a later grant calls the number from that link.
        open("tel:10086");
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.CALL_PHONE};
        activity.onRequestPermissionsResult(1001, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("拨号权限申请失败", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1001, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        // Once the permission is already held, a tel link starts the call straight away.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        assertEquals("tel:10010", open("tel:10010").getDataString());
    }

    @Test
    public void backHidesPanelThenGoesBackThenExitsOnDoublePress() {
        // Back first hides the error panel. After a non-root page finishes, back goes back in
        // history; after the server's Life page it shows the double_click toast instead, and a
        // second press finishes.
        errorPanel.setVisibility(View.VISIBLE);
        back();
        assertEquals(View.GONE, errorPanel.getVisibility());
        shadowOf(web).setCanGoBack(true);
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://x/news");
        back();
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://203.0.113.1:9510/Life");
        back();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(activity.getString(R.string.double_click), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }
}
