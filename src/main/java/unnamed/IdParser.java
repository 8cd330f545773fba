package unnamed;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Media ids. A browse path is a list of type/value parts joined by '/', e.g. "__ARTIST__/12/__ALBUM__/34".
 * An item below a path follows a '|', e.g. "__ARTIST__/12/__ALBUM__/34|567" is track 567 of that album.
 */
public final class IdParser {

    public static final String ROOT = "__ROOT__";
    private static final String PART_SEPARATOR = "/";
    private static final String LEAF_SEPARATOR = "|";

    private IdParser() {
    }

    public static String separator() {
        return LEAF_SEPARATOR;
    }

    public static boolean isRoot(final String mediaId) {
        return mediaId == null || ROOT.equals(mediaId);
    }

    /** Joins the non-null parts onto prefix (null for a new path). */
    public static String createMediaIdFromPath(final String prefix, final String[] parts) {
        final StringBuilder sb = new StringBuilder(prefix != null ? prefix : "");
        for (final String part : parts) {
            if (part != null) {
                if (sb.length() > 0) {
                    sb.append(PART_SEPARATOR);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    public static String createMediaId(final String type, final String value) {
        return createMediaIdFromPath(null, new String[]{type, value});
    }

    public static String withPart(final String mediaId, final String type, final String value) {
        return createMediaIdFromPath(mediaId, new String[]{type, value});
    }

    /** @return the browse path's type/value pairs in order; empty for the root */
    public static Map<String, String> parseHierarchy(final String mediaId) {
        final Map<String, String> hierarchy = new LinkedHashMap<>();
        if (isRoot(mediaId)) {
            return hierarchy;
        }
        final int leaf = mediaId.indexOf(LEAF_SEPARATOR);
        final String[] parts = (leaf >= 0 ? mediaId.substring(0, leaf) : mediaId).split(PART_SEPARATOR);
        for (int i = 0; i < parts.length; i += 2) {
            hierarchy.put(parts[i], i + 1 < parts.length ? parts[i + 1] : null);
        }
        return hierarchy;
    }

    /** @return the first level's type, e.g. "__VIDEO_CATEGORIES__" */
    public static String getMediaType(final String mediaId) {
        final Map<String, String> hierarchy = parseHierarchy(mediaId);
        return hierarchy.isEmpty() ? null : hierarchy.keySet().iterator().next();
    }

    public static String parseId(final String mediaId, final String type) {
        return parseHierarchy(mediaId).get(type);
    }

    /** @return the first level's value, which is the artist for every artist path */
    public static Integer extractArtistId(final String mediaId) {
        final Map<String, String> hierarchy = parseHierarchy(mediaId);
        return hierarchy.isEmpty() ? null : parseInteger(hierarchy.values().iterator().next());
    }

    public static String getLastSegment(final String mediaId) {
        if (mediaId == null) {
            return null;
        }
        final int leaf = mediaId.lastIndexOf(LEAF_SEPARATOR);
        return leaf >= 0 ? mediaId.substring(leaf + 1) : mediaId.substring(mediaId.lastIndexOf(PART_SEPARATOR) + 1);
    }

    public static String getContextualPrefix(final String mediaId) {
        final int leaf = mediaId != null ? mediaId.lastIndexOf(LEAF_SEPARATOR) : -1;
        return leaf >= 0 ? mediaId.substring(0, leaf) : null;
    }

    public static Integer parseInteger(final String value) {
        try {
            return value != null ? Integer.valueOf(value) : null;
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    public static Integer parseTrackId(final String mediaId) {
        return getContextualPrefix(mediaId) != null ? parseInteger(getLastSegment(mediaId)) : null;
    }

    /** @return the album of an album item ("...|ALBUM_5") or of an album path (".../__ALBUM__/5") */
    public static Integer parseAlbumId(final String mediaId) {
        final String last = getLastSegment(mediaId);
        if (last != null && last.startsWith("ALBUM_")) {
            return parseInteger(last.substring("ALBUM_".length()));
        }
        return parseInteger(parseId(mediaId, "__ALBUM__"));
    }

    /** Free tracks play without a subscription. */
    public static Boolean isPlaybackExempt(final String mediaId) {
        return "__FREE_TRACKS__".equals(getMediaType(mediaId));
    }

    /** @return null when unknown, else whether the track streams rather than plays a downloaded file */
    public static Boolean isOnline(final MediaMetadataCompat metadata) {
        final String offline = metadata != null ? metadata.getString("__OFFLINE_STATUS__") : null;
        return offline != null ? !Boolean.parseBoolean(offline) : null;
    }

    public static String describe(final MediaDescriptionCompat description) {
        return description == null ? "null" : description.getMediaId() + " '" + description.getTitle() + "'";
    }

    public static String describeMetadata(final MediaMetadataCompat metadata) {
        return metadata == null ? "null" : describe(metadata.getDescription());
    }
}
