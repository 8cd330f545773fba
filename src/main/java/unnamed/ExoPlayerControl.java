/*
 * Adapts a SimpleExoPlayer to PlaybackControl. start and pause only change play-when-ready, and
 * position and duration are read straight from the player.
 */
package unnamed;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Lets the media controller drive an ExoPlayer.
 */
public final class ExoPlayerControl implements PlaybackControl {
    private final SimpleExoPlayer exoPlayer;

    public ExoPlayerControl(SimpleExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }

    @Override
    public void start() {
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void seekTo(long positionMs) {
        exoPlayer.seekTo(positionMs);
    }

    @Override
    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        // ExoPlayer reports an unknown duration as C.TIME_UNSET, a negative marker. Here it
        // becomes 0 so that controllers never see it.
        return exoPlayer.getDuration() == C.TIME_UNSET ? 0 : exoPlayer.getDuration();
    }
}
