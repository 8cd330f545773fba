package com.supapass.android.player;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.List;

import unnamed.Analytics;
import unnamed.DbMusicProvider;
import unnamed.Logger;
import unnamed.MediaProvider;

/**
 * The media browser service: it owns the media session, answers the browse tree and plays tracks.
 */
public class MusicService extends MediaBrowserServiceCompat {
    public static final Logger logger = new Logger("MusicService");

    private MediaSessionCompat session;
    private MediaProvider musicProvider;

    public static void trackEvent(Analytics.AnalyticsEvent event, MediaMetadataCompat metadata) {
        SupaPassPlayerApplication.getInstance().trackEvent(event);
    }

    public static void requestOffline(MediaBrowserCompat.MediaItem item, boolean offline) {
    }

    public static void updateFavourite(MediaBrowserCompat.MediaItem item, boolean favourite) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, "MusicService");
        setSessionToken(session.getSessionToken());
        musicProvider = new DbMusicProvider(getDependencies(), getDependencies().getDatabaseHelper());
    }

    public SupaPassPlayerApplication getDependencies() {
        return SupaPassPlayerApplication.getInstance();
    }

    public void onNotificationDeleted() {
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot("__ROOT__", null);
    }

    @Override
    public void onLoadChildren(String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The children are loaded off the main thread and sent when ready.
        result.detach();
        musicProvider.retrieveMediaAsync2(parentId, null, result::sendResult);
    }
}
