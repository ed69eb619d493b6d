/*
 * Hosts a full-screen UnityPlayer view: newIntent starts it with a "mode" extra, and the
 * activity's resume, pause and destroy callbacks are passed on to the player's resume, pause and
 * quit.
 */
package com.solnoria.xh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/** 承载 Unity 场景：mode "0" 为 AR，"1" 为寻宝 */
public class UnityPlayerActivity extends Activity {

    private UnityPlayer mUnityPlayer;

    /**
     * Starts the activity directly from the given context instead of returning the intent; the
     * mode string travels as the "mode" extra.
     */
    public static void newIntent(Context context, String mode) {
        Intent intent = new Intent(context, UnityPlayerActivity.class);
        intent.putExtra("mode", mode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        // The player is told to quit before the activity itself is torn down.
        mUnityPlayer.quit();
        super.onDestroy();
    }
}
