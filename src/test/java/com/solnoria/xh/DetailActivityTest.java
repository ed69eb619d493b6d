/*
 * Robolectric tests for DetailActivity's web view: which URL it loads from the intent extras, how
 * its WebViewClient routes links and load errors, and how the back key steps through the error
 * panel, then web history, then finishing.
 */
package com.solnoria.xh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.solnoria.xh.activity.DetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * Runs create through resume with one string extra, then pause and stop; the returned activity
     * is still queried afterwards.
     */
    private DetailActivity detail(String name, String value) {
        Intent intent = new Intent().putExtra(name, value);
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        DetailActivity activity = controller.get();
        controller.pause().stop();
        return activity;
    }

    private static WebView web(DetailActivity activity) {
        return activity.findViewById(R.id.wv_details_content_layout);
    }

    private static void back(DetailActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadsCouponOrGivenUrlAndRoutesLinks() {
        DetailActivity coupon = detail("id", "12126");
        // An id extra loads the server's coupon page with the id as the code parameter.
        assertEquals("http://203.0.113.1:9510/Coupon/Receive?code=12126", shadowOf(web(coupon)).getLastLoadedUrl());

        // A url extra in the app's opendetail scheme is unwrapped to the page given in its url
        // parameter.
        DetailActivity activity = detail("url", "xinhong://opendetail?url=http://x/d?id=3");
        WebView web = web(activity);
        assertEquals("http://x/d?id=3", shadowOf(web).getLastLoadedUrl());
        // Ordinary links load in the same web view rather than opening a new screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://x/next");
        assertEquals("http://x/next", shadowOf(web).getLastLoadedUrl());
        // A load error shows the net_error_ll panel, and a closepage link then finishes the
        // activity.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "http://x/next");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.net_error_ll).getVisibility());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "xinhong://closepage");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backHidesPanelThenGoesBackThenCloses() {
        DetailActivity activity = detail("id", "1");
        // Back first hides a visible error panel without touching history.
        activity.findViewById(R.id.net_error_ll).setVisibility(View.VISIBLE);
        back(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.net_error_ll).getVisibility());
        // With history available, back calls goBack exactly once; without it, back finishes the
        // activity.
        shadowOf(web(activity)).setCanGoBack(true);
        back(activity);
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        shadowOf(web(activity)).setCanGoBack(false);
        back(activity);
        assertTrue(activity.isFinishing());
    }
}
