// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (not on Maven; needs the YouTube app).
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A fragment that shows one YouTube video. Its player keeps the position on the clock while
 * playing and draws the video's id and state in place of the picture.
 */
public abstract class YouTubeFragmentBase extends Fragment {
    private TextView screen;
    private StandInPlayer player;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(inflater.getContext());
        screen.setBackgroundColor(0xFF000000);
        screen.setTextColor(0xFFFFFFFF);
        screen.setGravity(Gravity.CENTER);
        screen.setMinHeight((int) (180 * inflater.getContext().getResources().getDisplayMetrics().density));
        return screen;
    }

    /**
     * Creates the player and hands it to the listener on the main thread, as the real API does.
     */
    public void initialize(final String apiKey, final YouTubeVideoPlayer.InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (apiKey == null || apiKey.isEmpty() || screen == null) {
                    listener.onInitializationFailed();
                    return;
                }
                if (player != null) {
                    player.released = true;
                }
                player = new StandInPlayer();
                listener.onInitialized(player);
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (player != null) {
            player.released = true;
            player = null;
        }
        screen = null;
        super.onDestroyView();
    }

    private final class StandInPlayer implements YouTubeVideoPlayer {
        boolean released;
        private FullscreenListener fullscreenListener;
        private PlayerStateListener stateListener;
        private int flags = FULLSCREEN_FLAG_CONTROL_ORIENTATION | FULLSCREEN_FLAG_CONTROL_SYSTEM_UI;
        private boolean fullscreen;
        private String videoId;
        private int positionMillis;
        private long playingSince = -1;

        private void checkReleased() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        private void show() {
            if (screen != null) {
                screen.setText("YouTube " + videoId + (playingSince >= 0 ? " playing" : " paused"));
            }
        }

        private void open(String videoId, int startMillis, boolean play) {
            checkReleased();
            this.videoId = videoId;
            positionMillis = startMillis;
            playingSince = -1;
            if (videoId == null || videoId.isEmpty()) {
                if (stateListener != null) {
                    stateListener.onError(PlaybackError.NOT_PLAYABLE);
                }
                return;
            }
            if (stateListener != null) {
                // The listener hears of the load at once, inside loadVideo or cueVideo. The real
                // player reports it later, once the video has actually loaded.
                stateListener.onLoaded();
            }
            if (play) {
                playingSince = SystemClock.elapsedRealtime();
            }
            show();
        }

        @Override
        public void setOnFullscreenListener(FullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public int getFullscreenControlFlags() {
            return flags;
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            this.flags = flags;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            checkReleased();
            if (this.fullscreen != fullscreen) {
                // Only the flag and the listener change here. Unlike the real player, no layout,
                // orientation or system UI change follows, whatever the control flags say.
                this.fullscreen = fullscreen;
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreen(fullscreen);
                }
            }
        }

        @Override
        public void setPlayerStateListener(PlayerStateListener listener) {
            stateListener = listener;
        }

        @Override
        public void loadVideo(String videoId, int startMillis) {
            open(videoId, startMillis, true);
        }

        @Override
        public void cueVideo(String videoId, int startMillis) {
            open(videoId, startMillis, false);
        }

        @Override
        public int getCurrentTimeMillis() {
            checkReleased();
            // While playing, the position grows with the clock and nothing ends playback, unlike
            // the real player. Loading at 5000 ms and asking 3000 ms later gives 8000.
            return playingSince < 0 ? positionMillis
                    : positionMillis + (int) (SystemClock.elapsedRealtime() - playingSince);
        }

        @Override
        public int getDurationMillis() {
            checkReleased();
            // the length of a YouTube video is not known here
            return 0;
        }

        @Override
        public boolean isPlaying() {
            checkReleased();
            return playingSince >= 0;
        }

        @Override
        public void pause() {
            checkReleased();
            positionMillis = getCurrentTimeMillis();
            playingSince = -1;
            show();
        }
    }
}
