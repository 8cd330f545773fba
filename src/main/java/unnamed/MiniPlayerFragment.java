/*
 * Shows the current track in a compact bar with title, subtitle, album art, a play/pause button
 * and a progress bar, all kept in step with the activity's MediaControllerCompat.
 * refreshFromController passes the controller's current metadata and state through updateMetadata
 * and updatePlaybackState, then registers controllerCallback, which sends later changes through
 * the same two methods. While the state is PLAYING or BUFFERING, a single-thread scheduler posts
 * progressRunnable to the main handler once a second to estimate the position. getArtistJson
 * cancels that task, and onStop also shuts the scheduler down. Clicking the bar opens
 * FullScreenPlayerActivity with the current description; clicking the button plays or pauses
 * according to the icon last shown.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.supapass.android.player.MusicService;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.FullScreenPlayerActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** MiniPlayer Fragment */

public class MiniPlayerFragment extends SupaPassPlayerBaseFragment {
    private static final String TAG = LogTags.getTag(MiniPlayerFragment.class);
    private final Logger log = new Logger(this);
    private final ErrorReporter errorReporter = new ErrorReporter(this, this.log);

    /**
     * Bound to the looper of the thread that creates the fragment. Progress ticks are posted
     * through it, so updateProgress touches the views on that thread rather than on the scheduler
     * thread.
     */
    private final Handler handler = new Handler();

    private ImageView albumArtView;
    /**
     * URL of the art now shown, or null. updateMetadata compares against it to avoid reloading the
     * same image.
     */
    private String albumArtUrl;

    private ProgressBar playPauseProgress;
    /**
     * Created on demand by startProgressUpdates and shut down and nulled in onStop.
     */
    private ScheduledExecutorService progressExecutor;
    /**
     * The repeating progress task; getArtistJson cancels it.
     */
    private ScheduledFuture<?> progressTask;

    /**
     * Last state received. updateProgress extrapolates the position from it between callbacks.
     */
    private PlaybackStateCompat playbackState;

    private ViewGroup controlContainer;

    private TextView titleView;
    private TextView artistView;
    private TextView extraInfoView;
    private ImageView playPauseButton;
    private ProgressBar playbackProgress;
    /**
     * The icon the button shows, which decides what a click does: null or PLAY plays, while PAUSE,
     * PROGRESS and NONE pause.
     */
    private ButtonImage buttonImage = null;
    enum ButtonImage { PLAY, PAUSE, PROGRESS, NONE };

    /**
     * Returns the enter and exit animations used to slide the miniplayer in and out.
     */
    public static int[] getSlideAnimations() {
        // Slide-in for both enter slots and slide-out for both exit slots, in the order that
        // setCustomAnimations(enter, exit, popEnter, popExit) takes them. A new array is built on
        // each call.
        int[] animationConstants = new int[] {
                R.anim.slide_in_from_bottom_quick,
                R.anim.slide_out_from_top_quick,
                R.anim.slide_in_from_bottom_quick,
                R.anim.slide_out_from_top_quick
        };
        return animationConstants;
    }



    /**
     * The drawable for the icon id.
     */
    private Drawable getIconDrawable(int iconId) {
        // Resolves through getActivity(), so it is only meaningful while the fragment is attached.
        return UiUtils.getDrawableCompat(getActivity(), iconId);
    }


    /**
     * The null checks let this run before onCreateView has created the views, which happens when
     * the activity shows a new fragment with resetViews true.
     */
    public final void resetViews() {
        if (this.titleView != null) {
            this.titleView.setText(null);
        }
        if (this.artistView != null) {
            this.artistView.setText(null);
        }
        if (this.extraInfoView != null) {
            this.extraInfoView.setText(null);
        }
        if (this.albumArtView != null) {
            this.albumArtView.setImageBitmap(null);
        }
        // Clearing the URL makes the next updateMetadata load art again, even when it is for the
        // same address.
        if (this.albumArtUrl != null) {
            this.albumArtUrl = null;
        }

        resetPlayPauseViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_miniplayer, container, false);

        this.controlContainer = (ViewGroup) rootView.findViewById(R.id.miniplayer_button_container);
        this.playPauseButton = (ImageView) rootView.findViewById(R.id.play_pause);
        // Clicks anywhere in the button container reach buttonClickListener, not only clicks on
        // the icon itself.
        this.controlContainer.setOnClickListener(this.buttonClickListener);
        this.playPauseProgress = (ProgressBar) rootView.findViewById(R.id.play_pause_progress);
        this.playbackProgress = (ProgressBar) rootView.findViewById(R.id.miniplayer_playback_progress);

        this.titleView = (TextView) rootView.findViewById(android.support.design.R.id.title);
        this.artistView = (TextView) rootView.findViewById(R.id.artist);
        this.extraInfoView = (TextView) rootView.findViewById(R.id.extra_info);
        this.albumArtView = (ImageView) rootView.findViewById(R.id.album_art);


        // opens the fullscreen player when the miniplayer is clicked
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // A missing controller throws here and is reported by the catch below, like
                    // any other launch failure.
                    MediaControllerCompat controller = getMediaController();
                    MediaMetadataCompat metadata = controller.getMetadata();

                    // Without metadata there is no description to hand to the full player, so the
                    // click is reported and nothing opens.
                    if (metadata == null) {
                        ErrorReporter.prepare();
                        MiniPlayerFragment.this.errorReporter.report("miniplayer clicked whilst getSupportMediaController().getMetadata() returned null.", new Throwable());

                        return;
                    }

                    Intent playerIntent = new Intent(getActivity(), FullScreenPlayerActivity.class);

                    // SINGLE_TOP reuses the full player if it is already on top of the task
                    // instead of stacking a second one.
                    playerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("com.supapass.android.player.BUNDLE_CURRENT_MEDIA_DESCRIPTION", metadata.getDescription());

                    playerIntent.putExtra("com.supapass.android.player.EXTRA_CURRENT_MEDIA_DESCRIPTION_BUNDLE", bundle);

                    // Passes on the online flag that the hosting activity keeps, so the full
                    // player starts with the same value.
                    playerIntent.putExtra("EXTRA_CURRENT_TRACK_IS_ONLINE", getActionBarCastActivity().currentTrackIsOnline);

                    if (MiniPlayerFragment.this.log.isDebugEnabled()) {
                        new StringBuilder("starting FullScreenActivity... USING_SHARED_ELEMENT_TRANSITION: ").append(FullScreenPlayerActivity.USING_SHARED_ELEMENT_TRANSITION);
                    }

                    // With shared elements, the art, and the error bar when it is visible, animate
                    // into the full player while the miniplayer stays put. Otherwise the
                    // miniplayer first hides itself with a slide, and the new activity slides up
                    // over a held background.
                    if (FullScreenPlayerActivity.USING_SHARED_ELEMENT_TRANSITION) {
                        View errorBar = getActionBarCastActivity().errorView;

                        List<Pair<View, String>> pairsList = new ArrayList<Pair<View, String>>();
                        pairsList.add(new Pair<View, String>((View) MiniPlayerFragment.this.albumArtView, "album_art_fullscreen_transition"));
                        if (errorBar.getVisibility() == View.VISIBLE) {
                            pairsList.add(new Pair<View, String>((View) errorBar, "error_bar_transition"));
                        }

                        // The list is copied into a raw Pair array and cast to the generic array
                        // type that makeSceneTransitionAnimation takes as varargs.
                        Pair<View, String>[] pairs = (Pair<View, String>[]) pairsList.toArray(new Pair[]{});

                        ActivityOptionsCompat transitionOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                                pairs);
                        getActivity().startActivity(playerIntent, transitionOptions.toBundle());
                    } else {
                        ((MiniPlayerBaseActivity) getActivity()).hideMiniPlayer(MiniPlayerFragment.this, true);
                        startActivity(playerIntent);
                        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
                    }
                } catch (Throwable e) {
                    ErrorReporter.prepare();
                    MiniPlayerFragment.this.errorReporter.report("could not launch fullscreen activity from miniplayer", e);
                }
            }
        });

        return rootView;
    }



    @Override
    public void onStart() {
        super.onStart();

        // Refreshes only when the activity already has a controller. Otherwise the activity's
        // connectToSession calls refreshFromController once the session connects.
        if (getMediaController() != null) {
            refreshFromController();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getMediaController() != null) {
            // Stops updates from arriving while stopped; refreshFromController registers the
            // callback again on the next start.
            getMediaController().unregisterCallback(this.controllerCallback);
        }
        // Cancels the repeating progress task before the executor is shut down and dropped, so
        // startProgressUpdates builds a fresh executor later.
        getArtistJson();
        if (this.progressExecutor != null) {
            this.progressExecutor.shutdown();
            this.progressExecutor = null;
        }
    }

    /**
     * Pushes the controller's current metadata and state into the views before the callback is
     * registered, so the bar is correct even if no change event follows.
     */
    public final void refreshFromController() {

        MediaControllerCompat controller = getMediaController();

        if (controller != null) {
            MediaMetadataCompat metadata = controller.getMetadata();
            new StringBuilder("calling onMetadataChanged() with controller's current metadata: ").append(metadata)
                    .append(metadata != null ? ", duration: " + metadata.getLong("android.media.metadata.DURATION") : "");

            updateMetadata(controller.getMetadata());
            updatePlaybackState(controller.getPlaybackState());
            controller.registerCallback(this.controllerCallback);
        }
    }

    /**
     * Returns without change when detached or when metadata is null. The progress maximum is the
     * duration in milliseconds cast to int, for example 215000 for a 3:35 track, and
     * updateProgress fills the bar on the same scale.
     */
    private void updateMetadata(MediaMetadataCompat metadata) {
        if (this.log.isDebugEnabled()) { new StringBuilder("called with metadata: ").append(IdParser.describeMetadata(metadata)).append(metadata != null ? ", duration: " + metadata.getLong("android.media.metadata.DURATION") : ""); }

        if (getActivity() == null) {
            // the callback should have been unregistered by now; ignore the call
            return;
        }
        if (metadata == null) {
            return;
        }
        this.titleView.setText(metadata.getDescription().getTitle());
        this.artistView.setText(metadata.getDescription().getSubtitle());

        Long durationObj = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        int duration = (int)(durationObj != null ? durationObj.longValue() : 0);
        this.playbackProgress.setMax(duration);

        String albumUrl = null;
        if (metadata.getDescription().getIconUri() != null) {
            albumUrl = metadata.getDescription().getIconUri().toString();
        }

        // Same URL but an empty view means the image was cleared, so the remembered URL is dropped
        // to force a reload.
        if (albumUrl != null) {
            // the art for this url may have been cleared from the view, in which case it has to be set again
            if (TextUtils.equals(albumUrl, this.albumArtUrl) && (this.albumArtView != null) && (this.albumArtView.getDrawable() == null)) {
                this.albumArtUrl = null;
            }

            if (!TextUtils.equals(albumUrl, this.albumArtUrl)) {

                // album art not set from that url
                // does it have art direct in metadata?
                Bitmap metaAlbum = metadata.getDescription().getIconBitmap();

                // A bitmap carried in the description is preferred and used at once. Otherwise
                // Picasso loads the URL, which is recorded only on success and cleared on error so
                // the next metadata retries.
                if (metaAlbum != null) {
                    this.albumArtView.setImageBitmap(metaAlbum);
                    this.albumArtUrl = albumUrl;

                    if (this.log.isDebugEnabled()) {
                        new StringBuilder("metadata contains iconBitmap ").append(metaAlbum.getWidth()).append("x")
                                .append(metaAlbum.getHeight()).append("px, setting the miniplayer artwork from it.");
                    }
                } else {
                    if (this.log.isDebugEnabled()) {
                        new StringBuilder("using picasso to set miniplayer album art from url: '").append(albumUrl)
                                .append("'...");
                    }

                    final String url = albumUrl;

                    getPlayerApplication().getPicassoImageLoader().loadImageWithCallback(albumUrl, this.albumArtView,
                            "album art for miniplayer",  new Callback() {

                                @Override
                                public void onSuccess() {
                                    MiniPlayerFragment.this.albumArtUrl = url;
                                }

                                @Override
                                public void onError() {
                                    MiniPlayerFragment.this.albumArtUrl = null;
                                }
                            });

                }
            } else {
                if (this.log.isDebugEnabled()) {
                    new StringBuilder("art not changed, mMiniAlbumArtSetFromUrl is already: ").append(this.albumArtUrl);
                }
            }
        } else {

            // With no icon URI a placeholder is shown, and the URL is cleared so that later real
            // art is loaded.
            Picasso.with(getContext())
                    .load(R.drawable.album_placeholder_player)
                    .fit()
                    .into(this.albumArtView);

            this.albumArtUrl = null;
        }
    }

    /**
     * Null hides the extra line; any other text is shown in it. updatePlaybackState uses it only
     * for the casting label.
     */
    private void setArtistJson(String artistJson) {
        if (artistJson == null) {
            this.extraInfoView.setVisibility(View.GONE);
        } else {
            this.extraInfoView.setText(artistJson);
            this.extraInfoView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackState(PlaybackStateCompat state) {

        if (this.log.isDebugEnabled()) {
            new StringBuilder("called with PlaybackStateCompat: ").append(state);
            new Throwable();
        }
        // The state is stored before the detached check, so updateProgress always has the latest
        // state even while no views are updated.
        this.playbackState = state;

        if (getActivity() == null) {
            // the callback should have been unregistered by now; ignore the call
            return;
        }
        if (state == null) {
            return;
        }

        // Play icon for none, stopped, paused and error; pause icon for playing, buffering and
        // connecting; spinner for seeking and skipping. Any other state leaves the button as it
        // was.
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_PAUSED:
                showPlayIcon();
                break;
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
                showPauseIcon();
                break;
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                showLoadingIndicator();
                break;
            case PlaybackStateCompat.STATE_ERROR:
                showPlayIcon();
                break;
            default:
                break;
        }


        MediaControllerCompat controller = getMediaController();
        String castName = null;
        // The cast name comes from the controller extras and is wrapped in the casting_to_device
        // string. Without it the extra line is hidden.
        if ((controller != null) && (controller.getExtras() != null)) {
            castName = controller.getExtras().getString("com.supapass.android.player.CAST_NAME");
            if (castName != null) {
                castName = getResources().getString(R.string.casting_to_device, castName);
            }
        }
        setArtistJson(castName);

        // The bar is updated once right away. Repeating updates run only while PLAYING or
        // BUFFERING; in other states the task is cancelled and the bar stays at this position.
        updateProgress();
        if (state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING ||
                state.getState() == PlaybackStateCompat.STATE_BUFFERING)) {
            this.startProgressUpdates();
        } else {
            this.getArtistJson();
        }
    }

    /**
     * Estimates the position from the stored state. For example, a reported position of 30000 ms
     * stamped 2500 ms ago at speed 1.0 gives 32500. When paused, the stored position is used as it
     * is.
     */
    private void updateProgress() {

        if (this.playbackState == null) {
            return;
        }
        long currentPosition = this.playbackState.getPosition();
        if (this.playbackState.getState() != PlaybackStateCompat.STATE_PAUSED) {
            // Calculate the elapsed time between the last position update and now and unless
            // paused, we can assume (delta * speed) + current position is approximately the
            // latest position. This ensure that we do not repeatedly call the getPlaybackState()
            // on MediaControllerCompat.

            long timeDelta = SystemClock.elapsedRealtime() - this.playbackState.getLastPositionUpdateTime();
            currentPosition += (int) timeDelta * this.playbackState.getPlaybackSpeed();
        }
        this.playbackProgress.setProgress((int) currentPosition);
    }


    /** Called when the media session's state has changed */
    private final MediaControllerCompat.Callback  controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public final void onPlaybackStateChanged(PlaybackStateCompat state) {
                    // Every state change, including null, goes through updatePlaybackState, which
                    // stores it before any other check.
                    updatePlaybackState(state);
                }

                @Override
                public final void onMetadataChanged(MediaMetadataCompat metadata) {
                    new StringBuilder("called with metadata: ").append(metadata)
                            .append(metadata != null ? ", duration: " + metadata.getLong("android.media.metadata.DURATION") : "");

                    // Null metadata is ignored, so the track last shown stays on screen.
                    if (metadata == null) {
                        return;
                    }
                    updateMetadata(metadata);
                }
            };

    /**
     * Cancels any previous task first so two timers never run together, creates an executor if
     * there is none or it was shut down, then ticks every 1000 ms after a 100 ms delay.
     */
    private void startProgressUpdates() {
        getArtistJson();
        if (this.progressExecutor == null || this.progressExecutor.isShutdown()) {
            this.progressExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        if (!this.progressExecutor.isShutdown()) {
            this.progressTask = this.progressExecutor.scheduleAtFixedRate(new ActionRunnable() {
                @Override
                public final void runAction() {
                    // The scheduler thread only posts; the view work runs in progressRunnable on
                    // the handler's looper.
                    MiniPlayerFragment.this.handler.post(MiniPlayerFragment.this.progressRunnable);
                }
            }, 100, 1000, TimeUnit.MILLISECONDS);
        }
    }

    private final Runnable progressRunnable = new ActionRunnable() {
        @Override
        public final void runAction() {
            updateProgress();
        }
    };

    /**
     * cancel(false) lets a tick already running finish, and a progressRunnable already posted may
     * still run once. The executor itself is kept for reuse.
     */
    private void getArtistJson() {
        if (this.progressTask != null) {
            this.progressTask.cancel(false);
        }
    }

    private final View.OnClickListener  buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The session state read here is used only for logging; the action depends on
            // buttonImage.
            PlaybackStateCompat stateObj = getMediaController() != null ? getMediaController().getPlaybackState() : null;
            int state = PlaybackStateCompat.STATE_NONE;
            if (stateObj != null) {
                state = stateObj.getState();
            }
            if (MiniPlayerFragment.this.log.isDebugEnabled()) {
                new StringBuilder("button pressed when in state ").append(state)
                        .append(" (PAUSED: 2, BUFFERING: 6, ERROR: 7), mButtonImage: ").append(MiniPlayerFragment.this.buttonImage);
            }
            if ((MiniPlayerFragment.this.buttonImage == null) || (MiniPlayerFragment.this.buttonImage == ButtonImage.PLAY)) {
                handlePlayClick(v);
            } else {
                pausePlayback();
            }

            MediaControllerCompat controller = getMediaController();
            if (controller != null) {
                MediaMetadataCompat metadata = controller.getMetadata();
                if (metadata != null) {
                    // An analytics event is sent only when the controller has metadata to attach
                    // to it.
                    MusicService.trackEvent(Analytics.AnalyticsEvent.miniplayer_play_pause_toggle, metadata);
                }
            }
        }
    };

    private void showPlayIcon() {
        this.playPauseButton.setVisibility(View.VISIBLE);
        this.playPauseButton.setImageDrawable(getIconDrawable(R.drawable.ic24playfilled));
        this.playPauseProgress.setVisibility(View.INVISIBLE);
        // Each icon method records the icon it set in buttonImage, which the click listener reads.
        this.buttonImage = ButtonImage.PLAY;
    }

    private void showPauseIcon() {
        this.playPauseButton.setVisibility(View.VISIBLE);
        this.playPauseButton.setImageDrawable(getIconDrawable(R.drawable.ic24pause));
        this.playPauseProgress.setVisibility(View.INVISIBLE);
        this.buttonImage = ButtonImage.PAUSE;
    }

    private void showLoadingIndicator() {
        this.playPauseButton.setVisibility(View.INVISIBLE);
        this.playPauseProgress.setVisibility(View.VISIBLE);
        this.buttonImage = ButtonImage.PROGRESS;
    }

    /**
     * Hides both the button and the spinner. buttonImage becomes NONE only if it was set, so a
     * fragment that never showed an icon keeps null, which a click treats like PLAY.
     */
    private void resetPlayPauseViews() {
        if (this.playPauseButton != null) {
            this.playPauseButton.setVisibility(View.INVISIBLE);
            this.playPauseButton.setImageDrawable(null);
        }
        if (this.playPauseProgress != null) {
            this.playPauseProgress.setVisibility(View.INVISIBLE);
        }
        if (this.buttonImage != null) {
            this.buttonImage = ButtonImage.NONE;
        }
    }

    /**
     * With metadata, the application's requestPlayback decides: only an explicit FALSE stops
     * play() here, while TRUE or null goes ahead. Without metadata, play() is sent directly;
     * without a controller, nothing happens.
     */
    private void handlePlayClick(View view) {
        MediaControllerCompat controller = getMediaController();

        if (controller != null) {
            MediaMetadataCompat metadata = controller.getMetadata();

            if (metadata != null) {
                Boolean playbackStarted = getPlayerApplication().requestPlayback(view, metadata);

                // a FALSE result means playback is not started from here
                if (!Boolean.FALSE.equals(playbackStarted)) {
                    controller.getTransportControls().play();
                }
            } else {
                controller.getTransportControls().play();
            }
        }
    }

    private void pausePlayback() {
        // The progress task is cancelled before pausing, so the bar stops at once instead of
        // waiting for the PAUSED callback.
        getArtistJson();
        MediaControllerCompat controller = getMediaController();
        if (controller != null) {
            controller.getTransportControls().pause();
        }
    }

    /**
     * Returns null when no fragment with that tag has been added; showMiniPlayer adds it under
     * this tag.
     */
    public static MiniPlayerFragment findMiniPlayer(FragmentActivity activity) {
        return (MiniPlayerFragment)getComponent(activity).findFragmentByTag("FRAGMENT_TAG_MINIPLAYER");
    }
}
