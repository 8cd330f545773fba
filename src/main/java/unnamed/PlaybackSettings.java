/*
 * Holds a playback url and whether play logs are reported, off by default.
 */
package unnamed;

public final class PlaybackSettings {
    public String url;
    public boolean reportPlayLogs = false;
}
