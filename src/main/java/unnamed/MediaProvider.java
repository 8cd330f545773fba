/*
 * Declares what the media browser and player ask of a media source. It covers item lists per
 * artist, album, playlist, category or free tracks, lookup of one item, and favourite and offline
 * changes. It also covers retrieval by parent id and query reported through Callback, and metadata
 * completed with a stream source.
 */
package unnamed;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.List;

/**
 * Serves the media browser's items and the player's track sources.
 */
public interface MediaProvider {
	/**
	 * Receives the items that retrieveMediaAsync finds.
	 */
	interface Callback {
		void onResult(List<MediaBrowserCompat.MediaItem> mediaItems);
	}

	List<MediaBrowserCompat.MediaItem> getArtistItems();

	List<MediaBrowserCompat.MediaItem> getTrackItemsByArtist(String contextualMediaIdPrefix, String artistId, Integer restrictToAlbumId, boolean includeAlbums);

	MediaBrowserCompat.MediaItem getMediaItem(String contextualMediaId);

	List<MediaBrowserCompat.MediaItem> getPlaylistTrackItems(String playlistName);

	List<MediaBrowserCompat.MediaItem> getFreeTrackItems();

	/**
	 * MediaCategories passes the artist id from the browse path here for both types.
	 */
	List<MediaBrowserCompat.MediaItem> getCategoryItems(String restrictToArtistId, MediaCategories.Type type);

	void setFavourite(String contextualMediaId, boolean favourite);

	boolean setAlbumOffline(String contextualMediaId, String metaBigList, boolean offline);

	void retrieveMediaAsync(String parentMediaId, String query, Callback callback);

	MediaMetadataCompat populateMetadataSource(MediaMetadataCompat metadata, String preferredStreamFormat);
}
