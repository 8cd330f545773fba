/*
 * Runs the media browser service: it owns one media session, answers browse requests from the
 * provider and plays tracks through a local ExoPlayer playback. A play request builds its queue on
 * the single worker thread, and a task posted to the main-looper handler then installs the queue
 * and plays the chosen item. The item's source is fetched on the worker, and it is started back on
 * the main looper only if that item is still the current one. The queue, queueIndex and
 * requestSource are shared by the session callback, the playback listener and these posted tasks.
 * Every published playback state takes its skip actions and active item from them, and each
 * finished library sync makes every list browsed so far reload.
 */
package com.supapass.android.player;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.supapass.android.player.creativetrade.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Subscription;
import rx.functions.Action1;
import unnamed.Analytics;
import unnamed.DbMusicProvider;
import unnamed.ExoPlayerLocalPlayback;
import unnamed.IdParser;
import unnamed.LibrarySyncer;
import unnamed.Logger;
import unnamed.MediaCategories;
import unnamed.MediaNotificationManager;
import unnamed.MediaProvider;
import unnamed.PlaybackSources;

/**
 * The media browser service: it owns the media session, answers the browse tree and plays the
 * queue of the list a track was started from.
 */
public class MusicService extends MediaBrowserServiceCompat {
    public static final Logger logger = new Logger("MusicService");

    /**
     * A play request may carry this extra naming where it came from; it is kept and echoed in the
     * extras of any later error state, so the client can match the error to its request.
     */
    private static final String REQUEST_SOURCE = "MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE";
    private static final String ERROR_STRING_RES_ID = "PLAYBACK_STATE_EXTRA_ERROR_STRING_RES_ID";
    private static final String UPDATED_PROPERTIES_MASK = "METADATA_EXTRA_KEY_UPDATED_PROPERTIES_MASK";
    /**
     * Bit flags put under UPDATED_PROPERTIES_MASK to say which properties a metadata update
     * carries: playQueueItem sends 2|4 = 6 (duration and art), startSource sends 1 (source) and
     * updateDuration sends 2.
     */
    private static final long MASK_SOURCE = 1L;
    private static final long MASK_DURATION = 2L;
    private static final long MASK_ALBUM_ART_URL = 4L;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so a
     * newer service's instance is not erased.
     */
    private static MusicService instance;

    /**
     * Results computed on the worker are posted here, so the session, the queue and the player are
     * changed on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so provider and database work runs one task at a time, in the order it was
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Non-null only while the current track asks for a play log; startSource sets it and
     * logPlayedTrack consumes it.
     */
    private Integer loggedTrackId;
    private long loggedTrackStartedMillis;
    private MediaSessionCompat session;
    private MediaProvider provider;
    private ExoPlayerLocalPlayback playback;
    private MediaNotificationManager notificationManager;
    /**
     * Queue item ids equal their positions (buildQueue numbers them 0..n-1), so queueIndex doubles
     * as the active queue item id; -1 means nothing has been played yet.
     */
    private List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
    private int queueIndex = -1;
    private String requestSource;
    /** The lists browsed so far: a finished library sync tells their subscribers to reload. */
    private final Set<String> browsedIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Kept only so onDestroy can unsubscribe from the application's sync events.
     */
    private Subscription libraryReloads;

    public static void trackEvent(Analytics.AnalyticsEvent event, MediaMetadataCompat metadata) {
        SupaPassPlayerApplication.getInstance().logAnalyticsEvent(event);
    }

    /**
     * Marks the album item at once, so its row keeps the new switch state before the session has stored it.
     */
    public static void requestOffline(MediaBrowserCompat.MediaItem item, boolean offline) {
        // The extras bundle of the item's own description is changed in place, so the row drawn
        // from this same object shows the new value; a null item or a description without extras
        // is left alone.
        if (item != null && item.getDescription().getExtras() != null) {
            item.getDescription().getExtras().putBoolean("MEDIADESCRIPTION_EXTRA_ALBUM_OFFLINE_REQUESTED", offline);
        }
    }

    /**
     * Marks the item at once, so its row shows the new state before the session has stored it.
     */
    public static void updateFavourite(MediaBrowserCompat.MediaItem item, boolean favourite) {
        if (item != null && item.getDescription().getExtras() != null) {
            item.getDescription().getExtras().putBoolean("MEDIADESCRIPTION_EXTRA_TRACK_IS_FAVOURITE", favourite);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        final SupaPassPlayerApplication application = (SupaPassPlayerApplication) getApplication();
        provider = new DbMusicProvider(application, application.getDatabaseHelper());
        playback = new ExoPlayerLocalPlayback(this, application.getPlayerConfiguration());
        // Player events such as completion, state changes and errors reach the service through
        // this listener.
        playback.setPlaybackListener(playbackListener);
        session = new MediaSessionCompat(this, "MusicService");
        session.setCallback(sessionCallback);
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Browser clients get the session through this token.
        setSessionToken(session.getSessionToken());
        // Each emission means a library sync finished; toArray copies the synchronized set in one
        // locked call, so ids added meanwhile by onLoadChildren do not disturb the loop.
        libraryReloads = application.getArtistListReloaded().subscribe(new Action1<Object>() {
            @Override
            public void call(Object syncStats) {
                for (String parentId : browsedIds.toArray(new String[0])) {
                    notifyChildrenChanged(parentId);
                }
            }
        });
        try {
            // If this fails the manager stays null: playback still works, and playQueueItem skips
            // the notification.
            notificationManager = new MediaNotificationManager(this);
        } catch (RemoteException e) {
            logger.error("onCreate()", "could not create the notification manager", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the stop-casting command is recognised; any other intent only starts the service.
        if (intent != null && "com.supapass.android.player.ACTION_CMD".equals(intent.getAction())
                && "CMD_STOP_CASTING".equals(intent.getStringExtra("CMD_NAME"))) {
            // Playback is never cast (no cast route is set up), so there is no cast session to end.
            logger.info("onStartCommand()", "CMD_STOP_CASTING: not casting");
        }
        // The system does not recreate the service after killing it; playback restarts from a new
        // play request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopping comes first, while the player and the session still exist, so the play log is
        // written and STOPPED is published; the listener is detached before the session is
        // released.
        stopPlayback();
        playback.setPlaybackListener(null);
        session.release();
        libraryReloads.unsubscribe();
        // Interrupts a running worker task and drops queued ones that have not started.
        worker.shutdownNow();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public SupaPassPlayerApplication getDependencies() {
        return (SupaPassPlayerApplication) getApplication();
    }

    /**
     * The notification can only be swiped away while paused: that ends playback.
     */
    public void onNotificationDeleted() {
        stopPlayback();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, with no extras.
        return new BrowserRoot(IdParser.ROOT, null);
    }

    @Override
    public void onLoadChildren(String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Kept so a later sync can notify this list; ids are never removed.
        browsedIds.add(parentId);
        // Detaching lets the result be sent later from the provider's callback; without it the
        // result must be sent before onLoadChildren returns.
        result.detach();
        provider.retrieveMediaAsync(parentId, null, new MediaProvider.Callback() {
            @Override
            public void onResult(List<MediaBrowserCompat.MediaItem> mediaItems) {
                result.sendResult(mediaItems);
            }
        });
    }

    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlayFromMediaId(final String mediaId, Bundle extras) {
            // Stored at once, before the queue is built, so an error while loading this request
            // carries its source.
            requestSource = extras != null ? extras.getString(REQUEST_SOURCE) : null;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // Built on the worker because it reads the provider.
                    final List<MediaSessionCompat.QueueItem> newQueue = buildQueue(mediaId);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The queue is swapped on the main looper; if the track is not in it,
                            // findInQueue gives -1 and playQueueItem publishes an error.
                            queue = newQueue;
                            session.setQueue(queue);
                            playQueueItem(findInQueue(mediaId));
                        }
                    });
                }
            });
        }

        @Override
        public void onPlay() {
            // A prepared player just resumes; after a stop has released it, the current item is
            // played again from its start; with no item yet (index -1) nothing happens.
            if (playback.getPreparedUrl() != null) {
                playback.setPlayWhenReady(true);
            } else if (queueIndex >= 0) {
                playQueueItem(queueIndex);
            }
        }

        @Override
        public void onPause() {
            playback.setPlayWhenReady(false);
        }

        @Override
        public void onStop() {
            stopPlayback();
        }

        @Override
        public void onSkipToNext() {
            // At the last item skipping does nothing, as skipping back does at the first.
            if (queueIndex + 1 < queue.size()) {
                playQueueItem(queueIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (queueIndex > 0) {
                playQueueItem(queueIndex - 1);
            }
        }

        @Override
        public void onCustomAction(String action, final Bundle extras) {
            final String contextualMediaId = extras.getString("CUSTOM_ACTION_BUNDLE_KEY_CONTEXTUAL_MEDIA_ID");
            if ("com.supapass.android.player.favourite".equals(action)) {
                // The new state is the opposite of the one the client says the item had:
                // WAS_FAVOURITE true stores false.
                final boolean favourite = !extras.getBoolean("CUSTOM_ACTION_BUNDLE_KEY_WAS_FAVOURITE");
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        provider.setFavourite(contextualMediaId, favourite);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // After the database write, the favourites playlist is told to
                                // reload on the main looper.
                                notifyChildrenChanged(IdParser.createMediaId("__PLAYLIST__", "favourites"));
                            }
                        });
                    }
                });
            } else if ("com.supapass.android.player.offline".equals(action)) {
                final boolean offline = extras.getBoolean("CUSTOM_ACTION_BUNDLE_KEY_REQUEST_OFFLINE");
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        provider.setAlbumOffline(contextualMediaId, extras.getString("CUSTOM_ACTION_BUNDLE_KEY_TITLE"), offline);
                    }
                });
            } else {
                logger.warn("onCustomAction()", "unknown action '" + action + "'");
            }
        }
    };

    /**
     * The playable items of the list the track was started from, or the track alone.
     */
    private List<MediaSessionCompat.QueueItem> buildQueue(String mediaId) {
        // The contextual prefix of the media id names the list the track was started from. If that
        // list cannot be read or does not hold the track, the queue is the track alone, or empty
        // when the provider does not know it. Only playable items are kept and numbered in order,
        // so a list of a header, A and B gives A with id 0 and B with id 1.
        final String listId = IdParser.getContextualPrefix(mediaId);
        List<MediaBrowserCompat.MediaItem> items = listId != null
                ? MediaCategories.getMediaItemsForBrowseCategory(listId, provider, false) : null;
        if (items == null || findItem(items, mediaId) < 0) {
            items = new ArrayList<>();
            final MediaBrowserCompat.MediaItem item = provider.getMediaItem(mediaId);
            if (item != null) {
                items.add(item);
            }
        }
        final List<MediaSessionCompat.QueueItem> newQueue = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            if (item.isPlayable()) {
                newQueue.add(new MediaSessionCompat.QueueItem(item.getDescription(), newQueue.size()));
            }
        }
        return newQueue;
    }

    /**
     * Linear search; the first item with the id wins, -1 when none has it.
     */
    private static int findItem(List<MediaBrowserCompat.MediaItem> items, String mediaId) {
        for (int i = 0; i < items.size(); i++) {
            if (mediaId.equals(items.get(i).getMediaId())) {
                return i;
            }
        }
        return -1;
    }

    private int findInQueue(String mediaId) {
        for (int i = 0; i < queue.size(); i++) {
            if (mediaId.equals(queue.get(i).getDescription().getMediaId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the track, fetches its source (the downloaded file or a stream url) and plays it.
     */
    private void playQueueItem(final int index) {
        // The previous track's play log is written first, while the player still holds its
        // position.
        logPlayedTrack();
        // This covers -1 from findInQueue as well as an empty queue.
        if (index < 0 || index >= queue.size()) {
            setState(PlaybackStateCompat.STATE_ERROR, R.string.error_loading_media);
            return;
        }
        // Set before the source is fetched, so a result for an item that is no longer current can
        // be recognised and dropped.
        queueIndex = index;
        playback.stopAndRelease();
        final MediaMetadataCompat metadata = new MediaMetadataCompat.Builder(DbMusicProvider.queueItemToMetadata(queue.get(index)))
                .putLong(UPDATED_PROPERTIES_MASK, MASK_DURATION | MASK_ALBUM_ART_URL)
                .build();
        session.setActive(true);
        session.setMetadata(metadata);
        // Starting the service, and not only binding to it, keeps it alive when clients unbind,
        // until stopPlayback calls stopSelf.
        startService(new Intent(this, MusicService.class));
        // The track is shown as connecting while its source is looked up.
        setState(PlaybackStateCompat.STATE_CONNECTING, 0);
        if (notificationManager != null) {
            notificationManager.createAndLaunchNotification();
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final MediaMetadataCompat sourced = provider.populateMetadataSource(metadata, null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the user skipped from item 2 to 3 before item 2's source arrived, 2
                        // != 3 and item 2 is not started.
                        if (index == queueIndex) {
                            startSource(sourced);
                        }
                    }
                });
            }
        });
    }

    private void startSource(MediaMetadataCompat metadata) {
        final String source = metadata.getString("__SOURCE__");
        final long errorResId = metadata.getLong("__USER_ERROR_MESSAGE_RESID__");
        // The sourced metadata is published even when it carries an error, with mask 1 to say the
        // source changed.
        session.setMetadata(new MediaMetadataCompat.Builder(metadata).putLong(UPDATED_PROPERTIES_MASK, MASK_SOURCE).build());
        if (errorResId != 0L || source == null) {
            // The provider's own message is preferred; a missing source without one gets the
            // generic loading error.
            setState(PlaybackStateCompat.STATE_ERROR, errorResId != 0L ? (int) errorResId : R.string.error_loading_media);
            return;
        }
        playback.prepare(this, source, false,
                PlaybackSources.PlaybackSourceType.valueOf(metadata.getString("__STREAMING_PROTOCOL__")), 0L, null, null, null, true);
        // The flag is a string, so only text equal to "true", ignoring case, turns play logging
        // on.
        if (Boolean.parseBoolean(metadata.getString("__LOG_PLAYBACK_FOR_OFFLINE_STREAM__"))) {
            // The track id is the media id's last segment read as an integer, and the start time
            // is taken when the player is prepared.
            loggedTrackId = Integer.valueOf(IdParser.getLastSegment(metadata.getDescription().getMediaId()));
            loggedTrackStartedMillis = System.currentTimeMillis();
        }
    }

    /**
     * A track whose playback settings ask for play logs is logged, with how far it played, when it stops or
     * another track starts; the log goes to the server at once, or with a later flush.
     */
    private void logPlayedTrack() {
        if (loggedTrackId != null) {
            final LibrarySyncer syncer = getDependencies().getSyncManager();
            // The played length is the player's current position; the id is cleared so each start
            // is logged at most once, and the flush runs on the worker.
            syncer.getPlaybackLogManager().logPlayback(loggedTrackId, loggedTrackStartedMillis, playback.getCurrentPosition());
            loggedTrackId = null;
            worker.execute(syncer::flushPlaybackLog);
        }
    }

    private void stopPlayback() {
        logPlayedTrack();
        playback.stopAndRelease();
        // STOPPED is published before the session goes inactive and the service leaves the
        // foreground and stops itself.
        setState(PlaybackStateCompat.STATE_STOPPED, 0);
        session.setActive(false);
        stopForeground(true);
        stopSelf();
    }

    private void setState(int state, int errorResId) {
        // The base actions are always offered; with a queue of three, index 0 adds only skip-next,
        // index 1 adds both and index 2 adds only skip-previous.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_STOP;
        if (queueIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (queueIndex >= 0 && queueIndex + 1 < queue.size()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        final PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, playback.getCurrentPosition(), 1.0f);
        if (queueIndex >= 0) {
            // Works as the active item id because queue ids equal positions.
            builder.setActiveQueueItemId(queueIndex);
        }
        if (state == PlaybackStateCompat.STATE_ERROR) {
            final Bundle extras = new Bundle();
            extras.putInt(ERROR_STRING_RES_ID, errorResId);
            if (requestSource != null) {
                extras.putString(REQUEST_SOURCE, requestSource);
            }
            // Every error call passes a string resource, which is read here as the message and
            // also put in the extras with the request source.
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, getString(errorResId)).setExtras(extras);
        }
        session.setPlaybackState(builder.build());
        // The application's playing flag follows each published state: true only for
        // STATE_PLAYING.
        getDependencies().setPlaying(state == PlaybackStateCompat.STATE_PLAYING);
    }

    private final PlaybackSources.PlaybackListener playbackListener = new PlaybackSources.PlaybackListener() {
        @Override
        public boolean onPlaybackCompleted() {
            // At the end of the queue playback stops, which also writes the play log and stops the
            // service.
            if (queueIndex + 1 < queue.size()) {
                playQueueItem(queueIndex + 1);
            } else {
                stopPlayback();
            }
            return true;
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // Player errors are published by onError with a message, so the bare error state is
            // skipped here.
            if (state == PlaybackStateCompat.STATE_ERROR) {
                return;
            }
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                // The duration is put into the metadata before the playing state is published.
                updateDuration();
            }
            setState(state, 0);
        }

        @Override
        public void onError(String error) {
            onError(error, null);
        }

        @Override
        public void onError(String error, Throwable t) {
            logger.error("playback", error, t);
            setState(PlaybackStateCompat.STATE_ERROR, R.string.error_loading_media);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        }

        @Override
        public void onPlayerReleased() {
        }

        @Override
        public void onPlayerInstanceChanged(SimpleExoPlayer player) {
        }
    };

    /**
     * The duration is known once the player is ready; the session's metadata gets it then.
     */
    private void updateDuration() {
        // The session's current metadata is read back through its controller and republished, with
        // mask 2, only when the player knows a duration that differs from the stored one.
        final MediaMetadataCompat metadata = session.getController().getMetadata();
        final Long duration = playback.getDuration();
        if (metadata != null && duration != null && metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) != duration) {
            session.setMetadata(new MediaMetadataCompat.Builder(metadata)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                    .putLong(UPDATED_PROPERTIES_MASK, MASK_DURATION)
                    .build());
        }
    }
}
