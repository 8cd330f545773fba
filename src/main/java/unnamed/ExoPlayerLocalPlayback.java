/*
 * Wraps a SimpleExoPlayer, created on first use, that plays one url at a time, and turns
 * ExoPlayer's states into PlaybackStateCompat states for a single PlaybackListener. prepare
 * creates the player if needed, picks a media source by source type and reports buffering.
 * ExoPlayer's callbacks then drive updateState, which notifies only on real changes.
 * stopAndRelease releases the player, so the next prepare builds a new one. The video surface is
 * kept apart from the player so it can be detached while backgrounded and attached again
 * afterwards.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;
import com.supapass.android.player.SupaPassPlayerApplication;

/**
 * Plays one url at a time with ExoPlayer and reports its state to a PlaybackListener as
 * PlaybackStateCompat states.
 */
public class ExoPlayerLocalPlayback extends PlayerInfo implements Player.Listener {
    private final Context context;
    private final PlayerConfiguration configuration;
    /**
     * Only one listener is held, so setting another replaces it.
     */
    private PlaybackSources.PlaybackListener listener;
    private SimpleExoPlayer exoPlayer;
    /**
     * The last state reported to the listener. updateState compares against it to avoid repeat
     * notifications.
     */
    private int playbackState = PlaybackStateCompat.STATE_NONE;
    private String preparedUrl;
    private Surface surface;
    /**
     * While this is true, the remembered surface is kept off the player.
     */
    private boolean backgrounded;

    public ExoPlayerLocalPlayback(Context context, PlayerConfiguration configuration) {
        this.context = context.getApplicationContext();
        this.configuration = configuration;
    }

    public void setPlaybackListener(PlaybackSources.PlaybackListener listener) {
        this.listener = listener;
    }

    public void removePlaybackListener(PlaybackSources.PlaybackListener listener) {
        // Only the current listener can remove itself, so a stale listener cannot clear a newer
        // one.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public SimpleExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(int state) {
        playbackState = state;
        if (listener != null) {
            listener.onPlaybackStateChanged(state);
        }
    }

    public int getExoPlayerState() {
        return exoPlayer == null ? Player.STATE_IDLE : exoPlayer.getPlaybackState();
    }

    public String getPreparedUrl() {
        return preparedUrl;
    }

    /**
     * Prepares the url on the player, creating the player first if there is none.
     *
     * @param video whether the video is shown on the surface; audio alone leaves it out
     */
    public void prepare(Context ctx, String url, boolean video, PlaybackSources.PlaybackSourceType type, Long seekToMs,
                        StreamSource.StreamCallback callback, StreamSource.StreamOptions options, Surface surface,
                        boolean startPlaying) {
        // The player is built from the application context and is reused across prepares. The
        // listener is told about each new instance.
        if (exoPlayer == null) {
            exoPlayer = new SimpleExoPlayer.Builder(context).build();
            exoPlayer.addListener(this);
            if (listener != null) {
                listener.onPlayerInstanceChanged(exoPlayer);
            }
        }
        preparedUrl = url;
        if (video) {
            // Audio-only prepares leave in place whatever surface was set before.
            setSurface(surface);
        }
        // A null seek position starts from 0. Setting a new media source replaces the previous
        // item, so preparing another url switches to it.
        exoPlayer.setMediaSource(buildMediaSource(ctx, url, type), seekToMs != null ? seekToMs : 0L);
        exoPlayer.setPlayWhenReady(startPlaying);
        exoPlayer.prepare();
        // Buffering is reported at once, and ExoPlayer's state callbacks move it on from there.
        setPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
    }

    private MediaSource buildMediaSource(Context ctx, String url, PlaybackSources.PlaybackSourceType type) {
        // A null configuration passes a null user agent to the http factory.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(ctx,
                new DefaultHttpDataSource.Factory().setUserAgent(configuration == null ? null : configuration.getUserAgent()));
        MediaItem item = MediaItem.fromUri(Uri.parse(url));
        if (type == PlaybackSources.PlaybackSourceType.LOCAL_FILE) {
            // a downloaded track's file is encrypted
            final DownloadHelper downloadHelper = SupaPassPlayerApplication.getInstance().getDownloadHelper();
            // Local files skip the http factory. Each data source made here decrypts through the
            // app-wide DownloadHelper.
            return new ProgressiveMediaSource.Factory(() -> new EncryptedFileDataSource(downloadHelper)).createMediaSource(item);
        }
        if (type == PlaybackSources.PlaybackSourceType.DASH) {
            return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(item);
        }
        // Any other type is read progressively over the default data source.
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    public boolean isPlayWhenReady() {
        return exoPlayer != null && exoPlayer.getPlayWhenReady();
    }

    public boolean isBackgrounded() {
        return backgrounded;
    }

    /**
     * A backgrounded player keeps playing without showing the video.
     */
    public void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
        if (exoPlayer != null) {
            // Going to the background detaches the surface, and coming back attaches the
            // remembered one again.
            exoPlayer.setVideoSurface(backgrounded ? null : surface);
        }
    }

    public void stopAndRelease() {
        if (exoPlayer != null) {
            exoPlayer.removeListener(this);
            exoPlayer.release();
            // With the player nulled, the next prepare builds a fresh one and the getters return
            // their idle values.
            exoPlayer = null;
            preparedUrl = null;
            setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
            if (listener != null) {
                listener.onPlayerReleased();
            }
        }
    }

    public int getCurrentPosition() {
        // Milliseconds cast to int; 0 when there is no player.
        return exoPlayer == null ? 0 : (int) exoPlayer.getCurrentPosition();
    }

    public Long getDuration() {
        // Here null, not 0, means an unknown duration or no player.
        if (exoPlayer == null || exoPlayer.getDuration() == C.TIME_UNSET) {
            return null;
        }
        return exoPlayer.getDuration();
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        // The surface is always remembered so that setBackgrounded(false) can restore it, but it
        // is handed to the player only while in the foreground.
        if (exoPlayer != null && !backgrounded) {
            exoPlayer.setVideoSurface(surface);
        }
    }

    public void clearSurface() {
        surface = null;
        if (exoPlayer != null) {
            exoPlayer.clearVideoSurface();
        }
    }

    @Override
    public void changeSurface(SurfaceHolder holder) {
        setSurface(holder.getSurface());
    }

    @Override
    public boolean isPlaying() {
        return playbackState == PlaybackStateCompat.STATE_PLAYING;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        updateState();
        if (state == Player.STATE_ENDED && listener != null) {
            // Completion is signalled after the state update, so the listener already sees
            // STATE_STOPPED when onPlaybackCompleted runs.
            listener.onPlaybackCompleted();
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        updateState();
    }

    private void updateState() {
        int state;
        switch (exoPlayer.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                state = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case Player.STATE_READY:
                // Ready with play-when-ready false counts as paused. For example, pause turns
                // play-when-ready off, and this callback maps READY to STATE_PAUSED.
                state = exoPlayer.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;
            default:
                // idle: an error state stays until the next prepare
                state = playbackState == PlaybackStateCompat.STATE_ERROR ? PlaybackStateCompat.STATE_ERROR
                        : PlaybackStateCompat.STATE_NONE;
                break;
        }
        // Repeated callbacks that map to the same state send no notification.
        if (state != playbackState) {
            setPlaybackState(state);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The error is set first, so when ExoPlayer then goes idle, updateState's default case
        // keeps STATE_ERROR.
        setPlaybackState(PlaybackStateCompat.STATE_ERROR);
        if (listener != null) {
            // A source error is passed on unwrapped, so the caller can tell HTTP errors apart.
            Throwable cause = error.type == ExoPlaybackException.TYPE_SOURCE ? error.getSourceException() : error;
            listener.onError(error.getMessage(), cause);
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        if (listener != null) {
            listener.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
        }
    }
}
