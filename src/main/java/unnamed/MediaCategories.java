package unnamed;

import android.support.v4.media.MediaBrowserCompat;

import com.supapass.kit.database.model.Artist;

import java.util.List;
import java.util.Map;

/**
 * The browse tree: which provider list serves a browse path, and which path an artist's media opens at.
 */
public final class MediaCategories {

    public enum Type {
        AUDIO,
        VIDEO
    }

    private MediaCategories() {
    }

    /** Audio opens the categories grid when the artist has audio categories, else albums with their tracks. */
    public static String mediaIdFor(final Integer artistId, final Artist artist, final Type type) {
        final String category;
        if (type == Type.VIDEO) {
            category = "__VIDEO_CATEGORIES__";
        } else if (artist != null && Boolean.TRUE.equals(artist.hasAudioCategories)) {
            category = "__ARTIST_BY_AUDIO_CATEGORIES__";
        } else {
            category = "__ARTIST_BY_ALBUMS_TRACKS__";
        }
        return IdParser.createMediaId(category, String.valueOf(artistId));
    }

    /** @return the children of parentMediaId, or null when the path is not browsable */
    public static List<MediaBrowserCompat.MediaItem> getMediaItemsForBrowseCategory(final String parentMediaId, final MediaProvider provider, final boolean includeAlbums) {
        if (IdParser.isRoot(parentMediaId)) {
            return provider.getArtistItems();
        }
        final Map<String, String> hierarchy = IdParser.parseHierarchy(parentMediaId);
        final String type = IdParser.getMediaType(parentMediaId);
        final String value = hierarchy.get(type);
        switch (type) {
            case "__ARTIST__":
            case "__ARTIST_BY_ALBUMS_TRACKS__":
                return provider.getTrackItemsByArtist(parentMediaId, value, IdParser.parseInteger(hierarchy.get("__ALBUM__")), includeAlbums);
            case "__ARTIST_BY_AUDIO_CATEGORIES__":
                return provider.getCategoryItems(value, Type.AUDIO);
            case "__VIDEO_CATEGORIES__":
                return provider.getCategoryItems(value, Type.VIDEO);
            case "__PLAYLIST__":
                return provider.getPlaylistTrackItems(value);
            case "__FREE_TRACKS__":
                return provider.getFreeTrackItems();
            default:
                return null;
        }
    }
}
