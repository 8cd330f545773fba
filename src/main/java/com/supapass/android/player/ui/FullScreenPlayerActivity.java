/*
 * Shows the current track's art, title and subtitle, with play/pause, previous and next buttons,
 * all driven by a media session. On create it fills the views from the description handed over in
 * the intent extras, so something shows before the session answers. On start it connects the media
 * browser, or attaches a controller at once if the browser is already connected. The controller
 * callback then keeps the texts, art, play label and skip buttons current. On stop the callback is
 * removed and the controller detached, so each start has to attach a fresh one.
 */
package com.supapass.android.player.ui;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.supapass.android.player.creativetrade.R;

import unnamed.ActionBarCastActivity;
import unnamed.DebugLogger;
import unnamed.IdParser;

/**
 * The full-screen player: art, title, artist and the transport controls of the current track.
 */
public class FullScreenPlayerActivity extends ActionBarCastActivity {
    public static boolean USING_SHARED_ELEMENT_TRANSITION = false;
    public static final DebugLogger traceLog = new DebugLogger("trace.fullscreen");
    public static final DebugLogger debugLog = new DebugLogger("fullscreen");

    private ImageView art;
    private TextView title;
    private TextView subtitle;
    private Button playPause;
    private Button prev;
    private Button next;
    /**
     * Mirrors the last playback state the controller callback saw. It is true for playing,
     * buffering and connecting, so the button offers pause while playback is still starting. The
     * play/pause click reads it to choose between pausing and playing.
     */
    private boolean playing;

    /**
     * Layout and root view ids for the base activity. They are set in the constructor so they are
     * already in place when onCreate runs.
     */
    public FullScreenPlayerActivity() {
        rootLayoutId = R.layout.activity_full_player;
        rootViewId = R.id.fullscreen_root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        art = (ImageView) findViewById(R.id.background_image);
        title = (TextView) findViewById(R.id.line1);
        subtitle = (TextView) findViewById(R.id.line2);
        playPause = (Button) findViewById(R.id.play_pause);
        prev = (Button) findViewById(R.id.prev);
        next = (Button) findViewById(R.id.next);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller is null until the session connects and again after onStop, so a
                // tap at those times does nothing.
                final MediaControllerCompat controller = getMediaControllerCompat();
                if (controller == null) {
                    return;
                }
                if (playing) {
                    controller.getTransportControls().pause();
                } else if (!Boolean.FALSE.equals(getPlayerApplication().requestPlayback(v, controller.getMetadata()))) {
                    controller.getTransportControls().play();
                }
            }
        });
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A skip tap is ignored while no controller is attached.
                if (getMediaControllerCompat() != null) {
                    getMediaControllerCompat().getTransportControls().skipToPrevious();
                }
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMediaControllerCompat() != null) {
                    getMediaControllerCompat().getTransportControls().skipToNext();
                }
            }
        });
        // The intent extras give a first picture of the track. The session metadata replaces it
        // once connectToSession runs.
        showIntent(getIntent().getExtras());
    }

    /**
     * Shows the track the miniplayer or the notification handed over, until the session answers.
     */
    private void showIntent(Bundle extras) {
        if (extras == null) {
            return;
        }
        // The description sits in a nested bundle. Its class loader is set before getParcelable so
        // the support-library MediaDescriptionCompat can be rebuilt from the parcel.
        final Bundle bundle = extras.getBundle("com.supapass.android.player.EXTRA_CURRENT_MEDIA_DESCRIPTION_BUNDLE");
        if (bundle != null) {
            bundle.setClassLoader(MediaDescriptionCompat.class.getClassLoader());
            showDescription((MediaDescriptionCompat) bundle.getParcelable("com.supapass.android.player.BUNDLE_CURRENT_MEDIA_DESCRIPTION"));
        }
        // The online flag is taken from the extras only when the key is present; otherwise the
        // inherited value stays as it was.
        if (extras.containsKey("EXTRA_CURRENT_TRACK_IS_ONLINE")) {
            currentTrackIsOnline = (Boolean) extras.get("EXTRA_CURRENT_TRACK_IS_ONLINE");
        }
    }

    private void showDescription(MediaDescriptionCompat description) {
        if (description == null) {
            return;
        }
        title.setText(description.getTitle());
        subtitle.setText(description.getSubtitle());
        // Art is loaded only when there is an icon URI, with the placeholder shown while it loads.
        // Without a URI the image view keeps whatever it showed before.
        if (description.getIconUri() != null) {
            Picasso.with(this).load(description.getIconUri()).placeholder(R.drawable.album_placeholder_player).into(art);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The browser comes from the base class and is reused. Calling connect while a connect is
        // already under way throws IllegalStateException, which is logged and ignored; the pending
        // connect still leads to onConnected.
        mediaBrowser = getOrCreateMediaBrowser(connectionCallback);
        if (!mediaBrowser.isConnected()) {
            try {
                mediaBrowser.connect();
            } catch (IllegalStateException e) {
                debugLog.warn("onStart()", "connect() while connecting", e);
            }
        } else {
            // An already connected browser will not call onConnected again, so the controller is
            // attached directly here.
            connectToSession();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        final MediaControllerCompat controller = getMediaControllerCompat();
        // Unregistering stops state updates reaching the views while the screen is stopped.
        // Clearing the controller means the next onStart builds a new one from the session token.
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
            MediaControllerCompat.setMediaController(this, null);
        }
    }

    private void connectToSession() {
        try {
            // The callback is fed the current metadata and state by hand right after registering.
            // This makes the screen match the session at once instead of waiting for the next
            // change.
            final MediaControllerCompat controller = new MediaControllerCompat(this, mediaBrowser.getSessionToken());
            MediaControllerCompat.setMediaController(this, controller);
            controller.registerCallback(controllerCallback);
            controllerCallback.onMetadataChanged(controller.getMetadata());
            controllerCallback.onPlaybackStateChanged(controller.getPlaybackState());
        } catch (RemoteException e) {
            debugLog.error("connectToSession()", "could not create the media controller", e);
        }
    }

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // A null state counts as STATE_NONE with no actions: the label reads play and both
            // skip buttons are disabled. Example: STATE_PLAYING with only ACTION_SKIP_TO_NEXT
            // gives the pause label, prev disabled and next enabled.
            final int stateValue = state != null ? state.getState() : PlaybackStateCompat.STATE_NONE;
            playing = stateValue == PlaybackStateCompat.STATE_PLAYING || stateValue == PlaybackStateCompat.STATE_BUFFERING
                    || stateValue == PlaybackStateCompat.STATE_CONNECTING;
            playPause.setText(playing ? R.string.label_pause : R.string.label_play);
            final long actions = state != null ? state.getActions() : 0L;
            prev.setEnabled((actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0);
            next.setEnabled((actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0);
            checkForUserVisibleErrors(stateValue == PlaybackStateCompat.STATE_ERROR);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata is ignored, so the screen keeps the last track it showed. Otherwise
            // both the views and the online flag follow the new metadata.
            if (metadata != null) {
                showDescription(metadata.getDescription());
                currentTrackIsOnline = IdParser.isOnline(metadata);
            }
        }
    };

    @Override
    public void applyActionBar(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public int getErrorBarTopMargin() {
        return 0;
    }

    @Override
    protected MediaBrowserCompat.ConnectionCallback getConnectionCallback() {
        return connectionCallback;
    }

    /**
     * Only onConnected is handled here, and it attaches the controller. Connection failure and
     * suspension fall back to the library's default callbacks, which do nothing.
     */
    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            connectToSession();
        }
    };
}
