// Stand-in for the YouTube Android Player API's YouTubePlayer (not on Maven; needs the YouTube app).
package unnamed;

/**
 * A YouTube player handle: load or cue a video by id, play state, position and fullscreen.
 */
public interface YouTubeVideoPlayer {
    int FULLSCREEN_FLAG_CONTROL_ORIENTATION = 1;
    int FULLSCREEN_FLAG_CONTROL_SYSTEM_UI = 2;

    enum PlaybackError {
        NOT_PLAYABLE
    }

    interface FullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    interface InitializationListener {
        void onInitialized(YouTubeVideoPlayer player);

        void onInitializationFailed();
    }

    interface PlayerStateListener {
        void onError(PlaybackError error);

        void onLoaded();
    }

    void setOnFullscreenListener(FullscreenListener listener);

    int getFullscreenControlFlags();

    void setFullscreenControlFlags(int flags);

    void setFullscreen(boolean fullscreen);

    void setPlayerStateListener(PlayerStateListener listener);

    void loadVideo(String videoId, int startMillis);

    void cueVideo(String videoId, int startMillis);

    int getCurrentTimeMillis();

    int getDurationMillis();

    /**
     * @throws IllegalStateException once the player is released
     */
    boolean isPlaying();

    void pause();
}
