package unnamed;

/**
 * What a media controller drives on a player.
 */
public interface PlaybackControl {
    void start();

    void pause();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getDuration();
}
