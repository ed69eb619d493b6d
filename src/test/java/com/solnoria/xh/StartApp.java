/*
 * Runs the launch path once and prints the outcome instead of asserting it: the URL the home
 * screen loaded, the activity it opened, and whether the splash closed.
 */
package com.solnoria.xh;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.solnoria.xh.activity.HomepageActivity;
import com.solnoria.xh.activity.LeadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric as the launcher would: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Built with the MAIN/LAUNCHER intent, as the launcher would start it.
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        WebView web = home.findViewById(R.id.wv_details_content_layout);
        System.out.println("HomepageActivity loaded " + shadowOf(web).getLastLoadedUrl());
        Intent splash = shadowOf(home).getNextStartedActivity();
        System.out.println("opened " + splash.getComponent().getShortClassName());
        // The splash is built from the intent the home screen recorded, since Robolectric only
        // records started activities and does not create them.
        LeadActivity lead = Robolectric.buildActivity(LeadActivity.class, splash).setup().get();
        // 3.5 s outlasts the splash's three-second delay, and idle then runs what was posted to
        // the main looper in the meantime.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("splash " + (lead.isFinishing() ? "closed" : "still open") + ", home page on screen");
    }
}
