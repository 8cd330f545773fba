/*
 * trackEvent only forwards to logEvent, which writes the event name when the analytics logger has
 * debug output on.
 */
package unnamed;

/**
 * Stand-in for the analytics host: events are logged here and sent nowhere.
 */
public class Analytics {
	private static final Logger logger = new Logger("analytics");

	public enum AnalyticsEvent {
		audio_view_mode_toggled,
		blog_post_viewed,
		download_audio_album,
		free_tier_audio_played_not_subscribed,
		gallery_post_viewed,
		list_favourite,
		list_unfavourite,
		manual_sync_requested,
		miniplayer_play_pause_toggle,
		paywall_subscribe_flow_cancelled,
		paywall_subscribe_flow_completed,
		paywall_subscribe_flow_started,
		paywall_text_expanded,
		remove_download_audio_album,
		remove_download_audio_all,
		search_result_album_selected,
		search_result_audio_selected,
		search_result_video_selected,
		sync_completed,
		video_post_viewed,
		video_view_mode_toggled
	}

	public void trackEvent(AnalyticsEvent event) {
		logEvent(event);
	}

	public void logEvent(AnalyticsEvent event) {
		if (logger.isDebugEnabled()) {
			logger.log("logEvent()", String.valueOf(event));
		}
	}
}
