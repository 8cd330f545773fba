package unnamed;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * The kinds of source a player plays and the listener it reports to.
 */
public final class PlaybackSources {

    private PlaybackSources() {
    }

    public enum PlaybackSourceType {
        LOCAL_FILE, DASH, PROGRESSIVE
    }

    /**
     * Receives the state of a player in PlaybackStateCompat states.
     */
    public interface PlaybackListener {
        boolean onPlaybackCompleted();

        void onPlaybackStateChanged(int state);

        void onError(String error);

        void onError(String error, Throwable t);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void onPlayerReleased();

        void onPlayerInstanceChanged(SimpleExoPlayer player);
    }
}
