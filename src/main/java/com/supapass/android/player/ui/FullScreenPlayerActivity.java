package com.supapass.android.player.ui;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v7.app.ActionBar;

import unnamed.ActionBarCastActivity;
import unnamed.DebugLogger;

/**
 * The full-screen player: art, title, artist and the transport controls of the current track.
 */
public class FullScreenPlayerActivity extends ActionBarCastActivity {
    public static boolean USING_SHARED_ELEMENT_TRANSITION = false;
    public static final DebugLogger traceLog = new DebugLogger("trace.fullscreen");
    public static final DebugLogger debugLog = new DebugLogger("fullscreen");

    @Override
    public void applyActionBar(ActionBar actionBar) {
    }

    @Override
    public int getErrorBarTopMargin() {
        return 0;
    }

    @Override
    protected MediaBrowserCompat.ConnectionCallback getConnectionCallback() {
        return connectionCallback;
    }

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
    };
}
