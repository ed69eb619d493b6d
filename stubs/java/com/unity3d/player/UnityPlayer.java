package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for the Unity engine's player view, which is not rebuilt here: it only shows
 * which mode the hosting activity was opened in ("0" AR, "1" treasure hunt).
 */
public class UnityPlayer extends TextView {

    public UnityPlayer(Context context) {
        super(context);
        setText("Unity player (stand-in), mode " + ((Activity) context).getIntent().getStringExtra("mode"));
    }

    public void resume() {
    }

    public void pause() {
    }

    public void quit() {
    }
}
