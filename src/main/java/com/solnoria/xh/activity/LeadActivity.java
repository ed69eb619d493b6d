/*
 * Splash screen shown over HomepageActivity: it displays the lead image, calls initLocation, and
 * closes itself after about three seconds, so the home page underneath appears.
 */
package com.solnoria.xh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.solnoria.xh.R;
import com.solnoria.xh.base.BaseActivity;
import com.solnoria.xh.util.Config;

public class LeadActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead);
        Config.initScreen(this);
        ((ImageView) getViewById(R.id.image)).setImageResource(R.mipmap.lead);
        initLocation();
        // Thirty 100 ms sleeps add up to about 3 seconds. An interrupt only cuts the current sleep
        // short, and finish is then posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 30; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Opens DetailActivity with a fixed "id", which DetailActivity appends to its base address.
     */
    private void showDetail() {
        Intent i = new Intent(LeadActivity.this, DetailActivity.class);
        i.putExtra("id", "12126");
        startActivity(i);
    }
}
