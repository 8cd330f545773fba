/*
 * A video controls overlay. A MediaPlaybackInfo holds one video's state, and the default
 * implementation calls update on its widget whenever that state changes; update reads it back to
 * set the play button's label, the seek bar and the message line. Taps go the other way: play
 * toggles the PlaybackControl directly while media is loaded and not at its end, and otherwise
 * checks the streaming rules and asks the ControllerListener to start. Taps and updates do nothing
 * until setMediaPlaybackInfo has supplied the info and listener. A cellular-data restriction
 * leaves cellularPrompt set, so the next play tap forces cellular playback first.
 */
package com.supapass.android.player.ui;

import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;

import unnamed.DownloadHelper;
import unnamed.MediaControllerDependency;
import unnamed.PlaybackControl;
import unnamed.VideoExoPlayerFragment;

/**
 * The controls laid over a video: play, pause or retry, position, fullscreen, and the message of an
 * error or of a streaming restriction.
 */
public class SupaPassMediaControllerWidget extends FrameLayout {

    /**
     * Callbacks from the widget to whatever hosts the video.
     */
    public interface ControllerListener {
        /**
         * startFrom is 0 when the video had reached its end, and null to let the host pick the
         * position.
         */
        void onPlayRequested(SupaPassMediaControllerWidget widget, Long startFrom);

        /**
         * Returns the new fullscreen state, which the widget then shows on its button.
         */
        boolean onFullscreenChange();

        boolean isUserForcedCellular();

        void forcePlaybackOnCellular();

        void onFullscreenEnabled();

        void onFullscreenDisabled();
    }

    /**
     * The state one video exposes to the widget; only DefaultMediaPlaybackInfo also provides a
     * control, an error text and a raw state.
     */
    public interface MediaPlaybackInfo {
        void onPlaybackEnded();

        boolean isMediaLoaded();

        void onMediaNotLoaded();

        void setPlaybackState(int state);

        Long getSeekPosition();

        void setSeekPosition(long position);

        Long getDuration();

        void onPlaybackError(String message);

        void onPlayerReleased();

        void onPrepareRequested();

        void reset();

        void setFullscreen(boolean fullscreen);

        boolean isPlaying();

        Boolean isBusy();

        boolean isAtEnd();
    }

    /**
     * Keeps the state of one video and tells the widget showing it when that changes.
     */
    public static class DefaultMediaPlaybackInfo implements MediaPlaybackInfo {
        /**
         * Replaceable, so one info can outlive a player and be given the next one.
         */
        private PlaybackControl playbackControl;
        private final String title;
        private boolean fullscreen;
        /**
         * Holds PlaybackStateCompat constants and starts at STATE_NONE.
         */
        private int state = PlaybackStateCompat.STATE_NONE;
        /**
         * Set by onPrepareRequested and cleared by not-loaded, error, release and reset; while
         * false, the control is neither read nor handed to the widget.
         */
        private boolean loaded;
        private boolean atEnd;
        private String error;
        /**
         * Last known position. It is refreshed from the control while loaded and kept after
         * release, so it survives a reload; only reset clears it.
         */
        private Long seekPosition;
        /**
         * Cached duration, replaced only by a positive value from the control.
         */
        private Long duration;
        /**
         * Set by setMediaPlaybackInfo; only the last widget attached receives updates.
         */
        private SupaPassMediaControllerWidget widget;

        public DefaultMediaPlaybackInfo(PlaybackControl playbackControl, String title, boolean fullscreen) {
            this.playbackControl = playbackControl;
            this.title = title;
            this.fullscreen = fullscreen;
        }

        public void setPlaybackControl(PlaybackControl playbackControl) {
            this.playbackControl = playbackControl;
        }

        public PlaybackControl getPlaybackControl() {
            return playbackControl;
        }

        public String getTitle() {
            return title;
        }

        public boolean isFullscreen() {
            return fullscreen;
        }

        public String getError() {
            return error;
        }

        public int getPlaybackState() {
            return state;
        }

        /**
         * With no widget attached, state changes are simply kept.
         */
        private void changed() {
            if (widget != null) {
                widget.update();
            }
        }

        @Override
        public void onPlaybackEnded() {
            atEnd = true;
            // Being at the end makes the next play tap go through the listener with a start of 0
            // instead of resuming the control.
            state = PlaybackStateCompat.STATE_STOPPED;
            changed();
        }

        @Override
        public boolean isMediaLoaded() {
            return loaded;
        }

        @Override
        public void onMediaNotLoaded() {
            loaded = false;
            state = PlaybackStateCompat.STATE_NONE;
            changed();
        }

        @Override
        public void setPlaybackState(int state) {
            this.state = state;
            // Playing or buffering means the video has left its end, so atEnd is cleared.
            if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
                atEnd = false;
            }
            changed();
        }

        @Override
        public Long getSeekPosition() {
            // For example, a loaded control at 42000 stores and returns 42000; after release the
            // same 42000 is returned.
            if (playbackControl != null && loaded) {
                seekPosition = playbackControl.getCurrentPosition();
            }
            return seekPosition;
        }

        @Override
        public void setSeekPosition(long position) {
            seekPosition = position;
        }

        @Override
        public Long getDuration() {
            // A zero or negative duration from the control is ignored, and the earlier value,
            // possibly null, is returned.
            if (playbackControl != null && loaded && playbackControl.getDuration() > 0) {
                duration = playbackControl.getDuration();
            }
            return duration;
        }

        @Override
        public void onPlaybackError(String message) {
            error = message;
            // Clearing loaded means the widget gets no control, so the next play tap goes through
            // the listener as a retry.
            loaded = false;
            state = PlaybackStateCompat.STATE_ERROR;
            changed();
        }

        @Override
        public void onPlayerReleased() {
            loaded = false;
            changed();
        }

        @Override
        public void onPrepareRequested() {
            // Marks loaded as soon as preparation is asked for, before playback starts.
            loaded = true;
            atEnd = false;
            error = null;
            changed();
        }

        @Override
        public void reset() {
            if (playbackControl != null) {
                // Pauses the old control before dropping the state that describes it.
                playbackControl.pause();
            }
            loaded = false;
            atEnd = false;
            error = null;
            seekPosition = null;
            state = PlaybackStateCompat.STATE_NONE;
            changed();
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
            changed();
        }

        @Override
        public boolean isPlaying() {
            // Requires loaded, so a stale PLAYING state after release reads as not playing.
            return loaded && state == PlaybackStateCompat.STATE_PLAYING;
        }

        @Override
        public Boolean isBusy() {
            // Boxed, but always one of the two values, never null.
            return loaded && state == PlaybackStateCompat.STATE_BUFFERING;
        }

        @Override
        public boolean isAtEnd() {
            return atEnd;
        }
    }

    /**
     * Filled by the app component's injection in the constructor.
     */
    public MediaControllerDependency dependency;
    private final Button playButton;
    private final Button fullscreenButton;
    private final TextView titleView;
    private final TextView messageView;
    private final SeekBar progress;
    private MediaPlaybackInfo mediaPlaybackInfo;
    private ControllerListener listener;
    /**
     * The widget's own copy, taken from the info on attach and from the listener's answer after
     * each fullscreen tap.
     */
    private boolean fullscreen;
    /**
     * Set while the message asks whether to play over cellular data; the next play tap forces it.
     */
    private boolean cellularPrompt;

    public SupaPassMediaControllerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((SupaPassPlayerApplication) context.getApplicationContext()).getAppComponent().inject(this);
        // attachToRoot true adds the inflated views straight into this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.media_controller_widget, this, true);
        playButton = (Button) findViewById(R.id.media_controller_play);
        fullscreenButton = (Button) findViewById(R.id.media_controller_fullscreen);
        titleView = (TextView) findViewById(R.id.media_controller_title);
        messageView = (TextView) findViewById(R.id.media_controller_message);
        progress = (SeekBar) findViewById(R.id.media_controller_progress);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClicked();
            }
        });
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener decides and returns the new state; the widget only relabels the
                    // button.
                    onFullscreenUpdated(listener.onFullscreenChange());
                }
            }
        });
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                PlaybackControl control = getPlaybackControl();
                // Only user drags seek; the setProgress calls from update also fire this callback
                // but must not move playback.
                if (fromUser && control != null) {
                    control.seekTo(position);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private PlaybackControl getPlaybackControl() {
        // Any other info type, or one not loaded, gives null, which sends play taps through the
        // listener.
        return mediaPlaybackInfo instanceof DefaultMediaPlaybackInfo && mediaPlaybackInfo.isMediaLoaded()
                ? ((DefaultMediaPlaybackInfo) mediaPlaybackInfo).getPlaybackControl() : null;
    }

    public void setMediaPlaybackInfo(MediaPlaybackInfo mediaPlaybackInfo, ControllerListener listener) {
        this.mediaPlaybackInfo = mediaPlaybackInfo;
        this.listener = listener;
        // A listener must be passed when the info starts in fullscreen, since it is told at once.
        if (mediaPlaybackInfo instanceof DefaultMediaPlaybackInfo) {
            DefaultMediaPlaybackInfo info = (DefaultMediaPlaybackInfo) mediaPlaybackInfo;
            info.widget = this;
            titleView.setText(info.getTitle());
            fullscreen = info.isFullscreen();
            if (fullscreen) {
                listener.onFullscreenEnabled();
            }
        }
        update();
    }

    private void onPlayClicked() {
        if (mediaPlaybackInfo == null || listener == null) {
            return;
        }
        PlaybackControl control = getPlaybackControl();
        // Loaded and not at its end, so the tap toggles the control directly, with no streaming
        // check.
        if (control != null && !mediaPlaybackInfo.isAtEnd()) {
            if (mediaPlaybackInfo.isPlaying()) {
                control.pause();
            } else {
                control.start();
            }
            return;
        }
        // Forcing happens before the check below, which reads listener.isUserForcedCellular().
        if (cellularPrompt) {
            listener.forcePlaybackOnCellular();
            cellularPrompt = false;
        }
        DownloadHelper.DownloadDisallowedReason reason = dependency.getStreamingDisallowedReason(listener.isUserForcedCellular());
        if (reason != DownloadHelper.DownloadDisallowedReason.OK) {
            showRestriction(reason);
            return;
        }
        // Reaching this point means no usable control or the video is at its end; at the end,
        // playback restarts from 0.
        listener.onPlayRequested(this, mediaPlaybackInfo.isAtEnd() ? Long.valueOf(0L) : null);
    }

    private void showRestriction(DownloadHelper.DownloadDisallowedReason reason) {
        // A null message id hides the message line.
        Integer messageId = VideoExoPlayerFragment.getErrorMessageResId(reason);
        // Only the cellular reason sets the prompt; any other reason clears it.
        cellularPrompt = reason == DownloadHelper.DownloadDisallowedReason.CELLULAR_DOWNLOAD_DISALLOWED;
        messageView.setText(messageId != null ? getContext().getString(messageId) : null);
        messageView.setVisibility(messageId != null ? VISIBLE : GONE);
    }

    /**
     * Shows the state of the playback info: the play button's word, the position and any error.
     */
    void update() {
        if (mediaPlaybackInfo == null) {
            return;
        }
        // The error state can be read only from the default info; other types never show an error.
        boolean error = mediaPlaybackInfo instanceof DefaultMediaPlaybackInfo
                && ((DefaultMediaPlaybackInfo) mediaPlaybackInfo).getPlaybackState() == PlaybackStateCompat.STATE_ERROR;
        String errorMessage = mediaPlaybackInfo instanceof DefaultMediaPlaybackInfo
                ? ((DefaultMediaPlaybackInfo) mediaPlaybackInfo).getError() : null;
        if (error) {
            messageView.setText(errorMessage != null ? errorMessage : getContext().getString(R.string.video_streaming_error_other));
            messageView.setVisibility(VISIBLE);
            playButton.setText(R.string.media_controller_retry);
            show();
        } else if (!cellularPrompt) {
            messageView.setVisibility(GONE);
            playButton.setText(mediaPlaybackInfo.isPlaying() ? R.string.media_controller_pause : R.string.media_controller_play);
        }
        Long duration = mediaPlaybackInfo.getDuration();
        Long position = mediaPlaybackInfo.getSeekPosition();
        // Longs are narrowed to int; a missing duration or position shows as 0.
        progress.setMax(duration != null ? duration.intValue() : 0);
        progress.setProgress(position != null ? position.intValue() : 0);
        fullscreenButton.setText(fullscreen ? R.string.media_controller_exit_fullscreen : R.string.media_controller_fullscreen);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // INVISIBLE keeps the widget's space in the layout while hidden.
        setVisibility(INVISIBLE);
    }

    /**
     * Setting progress here does not seek, because the listener sees fromUser as false.
     */
    public void setSeekPosition(int position) {
        progress.setProgress(position);
    }

    public void onConnectivityChanged() {
        // While playing, connectivity changes leave the controls untouched.
        if (listener == null || mediaPlaybackInfo == null || mediaPlaybackInfo.isPlaying()) {
            return;
        }
        DownloadHelper.DownloadDisallowedReason reason = dependency.getStreamingDisallowedReason(listener.isUserForcedCellular());
        if (reason != DownloadHelper.DownloadDisallowedReason.OK) {
            showRestriction(reason);
        } else {
            // The restriction is gone, so the prompt is cleared and update hides the message.
            cellularPrompt = false;
            update();
        }
    }

    /**
     * Only relabels the button; the listener is not called from here.
     */
    public void onFullscreenUpdated(boolean fullscreen) {
        this.fullscreen = fullscreen;
        fullscreenButton.setText(fullscreen ? R.string.media_controller_exit_fullscreen : R.string.media_controller_fullscreen);
    }
}
