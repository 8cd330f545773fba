/*
 * Abstract player base with static helpers. One helper sorts a url into local-file, DASH or
 * progressive playback. Two others build number=NAME legends for the state constants of the
 * media-session and ExoPlayer libraries, so raw state numbers in log lines can be read.
 */
package unnamed;

import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.Util;

/**
 * A player as the screens see it, and the names of its states for the logs.
 */
public abstract class PlayerInfo {

    public abstract void changeSurface(SurfaceHolder holder);

    public abstract boolean isPlaying();

    public static PlaybackSources.PlaybackSourceType detectSourceType(String url) {
        Uri uri = Uri.parse(url);
        // A url with no scheme, such as a bare path, counts as a local file, as does a file: url.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return PlaybackSources.PlaybackSourceType.LOCAL_FILE;
        }
        // inferContentType judges by the path's extension, so a path ending .mpd gives DASH. Every
        // other type, HLS included, falls to PROGRESSIVE.
        return Util.inferContentType(uri) == C.TYPE_DASH ? PlaybackSources.PlaybackSourceType.DASH
                : PlaybackSources.PlaybackSourceType.PROGRESSIVE;
    }

    public static String getPlaybackStateNames() {
        // Values come from the library constants, so the legend follows whatever numbers the
        // library defines.
        return PlaybackStateCompat.STATE_NONE + "=NONE, " + PlaybackStateCompat.STATE_STOPPED + "=STOPPED, "
                + PlaybackStateCompat.STATE_PAUSED + "=PAUSED, " + PlaybackStateCompat.STATE_PLAYING + "=PLAYING, "
                + PlaybackStateCompat.STATE_BUFFERING + "=BUFFERING, " + PlaybackStateCompat.STATE_ERROR + "=ERROR, "
                + PlaybackStateCompat.STATE_CONNECTING + "=CONNECTING";
    }

    public static String getExoPlayerStateNames() {
        return Player.STATE_IDLE + "=IDLE, " + Player.STATE_BUFFERING + "=BUFFERING, " + Player.STATE_READY + "=READY, "
                + Player.STATE_ENDED + "=ENDED";
    }
}
