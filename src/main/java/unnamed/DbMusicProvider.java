/*
 * Builds media browser items from the local database and prepares playback metadata for the
 * player. Browse methods get DAOs through dbHelper and load artists, albums, tracks, playlists,
 * free tracks or categories. Each row goes to a static converter that packs display fields and
 * MEDIADESCRIPTION_EXTRA_* values into a MediaDescriptionCompat whose media id is made of
 * "|"-separated context segments. retrieveMediaAsync runs browsing in an AsyncMediaTask through
 * MediaCategories, handing it this provider. For playback, queueItemToMetadata turns a queue item
 * into MediaMetadataCompat, populateMetadataSource adds a local or streamed source or an error
 * message id, and getValidSource decides whether a stored source is recent enough to reuse;
 * favourite and album-offline requests are forwarded to the application's sync manager.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.database.model.Album;
import com.supapass.kit.database.model.Artist;
import com.supapass.kit.database.model.Category;
import com.supapass.kit.database.model.FreeTrack;
import com.supapass.kit.database.model.Playlist;
import com.supapass.kit.database.model.Track;
import com.supapass.kit.networking.RESTException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Provides media browser items and playback metadata built from the local database.
 */
public class DbMusicProvider implements MediaProvider {

    /**
     * Static loggers serve the static converters, which have no instance to log through;
     * errorLogger is built on top of classLogger.
     */
    private final static Logger classLogger = new Logger(Level.FINE, DbMusicProvider.class.getSimpleName());
    private final static ErrorReporter errorLogger = new ErrorReporter(DbMusicProvider.class.getSimpleName(), classLogger);
    /**
     * Per-instance logger used by the instance methods, keyed on this object rather than on the
     * class name.
     */
    private final Logger logger = new Logger(Level.FINE, this);

    /**
     * Supplies connectivity state, the download helper, the API client manager, the sync manager
     * and analytics logging to the offline and playback methods.
     */
    private final SupaPassPlayerApplication application;

    /**
     * Source of every DAO and entity lookup in this class.
     */
    private final DatabaseHelper dbHelper;

    /**
     * Only stores the two collaborators; all database access happens later, through dbHelper.
     */
    public DbMusicProvider(SupaPassPlayerApplication application, DatabaseHelper dbHelper) {
        this.application = application;
        this.dbHelper = dbHelper;
        if (logger.isDebugEnabled()) {
            new StringBuilder("instance constructed. Thread: ").append(Thread.currentThread().getName());
        }
    }

    /**
     * Builds a browsable album row. The media id is used exactly as given, so the caller must
     * already have added the album segment; the year becomes the subtitle and a non-empty image
     * URL becomes the icon.
     */
    private static MediaBrowserCompat.MediaItem albumToItem(final Album album, final String contextualId) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(contextualId)
                .setTitle(album.name);
        if (album.year != null) {
            builder.setSubtitle(album.year.toString());
        }

        if (album.imageURLString != null && album.imageURLString.length() > 0) {
            Uri albumArtUri = Uri.parse(album.imageURLString);
            builder.setIconUri(albumArtUri);
        }

        Bundle extras = new Bundle();
        // The offline flag is written only when it is Boolean.TRUE, so readers see a missing key
        // for both null and false.
        if (Boolean.TRUE.equals(album.offlineSyncRequested) ) {
            extras.putBoolean("MEDIADESCRIPTION_EXTRA_ALBUM_OFFLINE_REQUESTED", album.offlineSyncRequested);
        }

        builder.setExtras(extras);

        MediaDescriptionCompat description = builder.build();

        if (classLogger.isDebugEnabled()) new StringBuilder("built description: ").append(IdParser.describe(description));

        // Albums are browsable nodes, unlike the FLAG_PLAYABLE items that trackToItem returns.
        MediaBrowserCompat.MediaItem albumBrowseItem = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
        if (DownloadHelper.downloadLog.isDebugEnabled()) {
            new StringBuilder("created albumBrowseItem from album.offlineSyncRequested '").append(album.offlineSyncRequested).append("': '").append(CsvJoiner.describeItem(albumBrowseItem)).append("' '").append(albumBrowseItem)
                    .append("', extras: ").append(albumBrowseItem.getDescription().getExtras()).append(", Thread: ").append(Thread.currentThread().getName());
        }
        return albumBrowseItem;
    }

    /**
     * Build a {@link android.support.v4.media.MediaBrowserCompat.MediaItem} from a {@link Track}.
     *
     * @param contextualMediaIdPrefix prefix of the media id that places the track in its browse context; the track id is appended to it
     * @return the built {@link android.support.v4.media.MediaBrowserCompat.MediaItem}
     */
    private static MediaBrowserCompat.MediaItem trackToItem(final Track track, final boolean isTrackInFavorites,
                                                            final String contextualMediaIdPrefix,
                                                            final boolean isInLibraryMode) {
        if (classLogger.isDebugEnabled()) {
            new StringBuilder("contextualMediaIdPrefix: '").append(contextualMediaIdPrefix).append("', track: ").append(track);
            new Throwable();
        }

        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();

        String contextualMediaId;
        // Media id rule, traced for track id 42: a null prefix gives "42" plus a warning; prefix
        // "P|" gives "P|42"; prefix "P" also gives "P|42", so a trailing separator is not doubled.
        if (contextualMediaIdPrefix == null) {
            contextualMediaId = track.id.toString();
            if (classLogger.isWarnEnabled()) classLogger.warn("buildMediaItemFromDBTrack()", "called with null contextualMediaIdPrefix", new Throwable());
        }
        else if (contextualMediaIdPrefix.endsWith("|")) {
            contextualMediaId = contextualMediaIdPrefix + track.id.toString();
        }
        else {
            contextualMediaId = contextualMediaIdPrefix + "|" + track.id.toString();
        }

        // The subtitle carries the artist name, which queueItemToMetadata reads back from a queue
        // item's subtitle; the description holds the track number as text, so trackNumber must not
        // be null.
        builder.setMediaId(contextualMediaId)
                .setTitle(track.name)
                .setSubtitle(track.artistName)
                .setDescription(track.trackNumber.toString());
                // Track art comes from the album's image, so the track must have a non-null album.
                if (track.album.imageURLString != null && track.album.imageURLString.length() > 0) {
                    Uri albumArtUri = Uri.parse(track.album.imageURLString);
                    builder.setIconUri(albumArtUri);
                }

        Bundle extras = new Bundle();

        if (classLogger.isDebugEnabled()) {
            new StringBuilder("track.name: ").append(track.name).append(", track.artistName: '").append(track.artistName).append("', track.artistId: ").append(track.artistId).append(", track.bundleUniqueNames: ").append(track.bundleUniqueNames);
        }
        // artistId is widened to long and always stored; queueItemToMetadata copies it into both
        // the metadata and the built description's extras.
        extras.putLong("MEDIADESCRIPTION_EXTRA_ARTIST_ID", (long) track.artistId);
        // The free-tier key is only present when isFreeTier is known; a null leaves the key out
        // instead of storing false.
        if (track.isFreeTier != null) {
            extras.putBoolean("MEDIADESCRIPTION_EXTRA_FREE_TIER", track.isFreeTier);
        }
        // Bundle names must be set with setBundleUniqueNames beforehand; the album and playlist
        // builders do that just before calling, but getMediaItem does not.
        if (track.bundleUniqueNames != null) {
            extras.putStringArrayList("MEDIADESCRIPTION_EXTRA_BUNDLE_NAMES", track.bundleUniqueNames);
        }
        // The artist colour is read only in library mode, which only getPlaylistTrackItems
        // requests after refreshing the album and artist; a missing colour is reported as an
        // error, but the item is still built.
        if (isInLibraryMode) {
            if (track != null && track.album != null && track.album.artist != null && track.album.artist.themeColorHEXCode != null && track.album.artist.themeColorHEXCode.length() > 0) {
                extras.putString("MEDIADESCRIPTION_EXTRA_TRACK_ARTIST_COLOUR_STRING", track.album.artist.themeColorHEXCode);
            }
            else {
                ErrorReporter.init();
                errorLogger.report("buildMediaItemFromDBAlbum()", "track has no album or album.artist or album.artist.themeColorHEXCode: " + track, new Throwable());
            }
        }
        // The favourite flag is always written as true or false, so a queue item carrying these
        // extras gets a heart rating in queueItemToMetadata.
        if (isTrackInFavorites) {
            extras.putBoolean("MEDIADESCRIPTION_EXTRA_TRACK_IS_FAVOURITE", Boolean.TRUE);
        }
        else {
            extras.putBoolean("MEDIADESCRIPTION_EXTRA_TRACK_IS_FAVOURITE", Boolean.FALSE);
        }

        // The album title is stored only when it is non-blank, so whitespace-only names are
        // dropped; queueItemToMetadata applies the same blank test before setting
        // METADATA_KEY_ALBUM.
        if (track.album.name != null && track.album.name.trim().length() > 0) {
            extras.putString("MEDIADESCRIPTION_EXTRA_ALBUM_TITLE", track.album.name);
        }

        builder.setExtras(extras);

        MediaDescriptionCompat description = builder.build();

        // Tracks are playable leaves, never browsable nodes.
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Converts a queue item into session metadata. Description fields map to standard keys, the
     * extras written by trackToItem map to metadata entries, and a fresh UUID and start time are
     * stamped on every call. The queue item is required.
     */
    public static MediaMetadataCompat queueItemToMetadata(final MediaSessionCompat.QueueItem queueItem) {
        if (queueItem == null) {
            if (classLogger.isWarnEnabled()) classLogger.warn("buildMediaMetadataCompatFromQueueItem()", "called with null queueItem", new Throwable());
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        MediaDescriptionCompat queueItemDescription = queueItem.getDescription();
        Bundle queueItemDescriptionExtras = queueItemDescription.getExtras();
        // The media id is copied unchanged, so the playback side can recover the track id from its
        // last segment, as populateMetadataSource does.
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, queueItemDescription.getMediaId());

        // The subtitle fills both METADATA_KEY_ARTIST and METADATA_KEY_DISPLAY_SUBTITLE, and the
        // title fills both TITLE and DISPLAY_TITLE, so a display that reads either key sees the
        // same text.
        if (queueItemDescription.getSubtitle() != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, queueItemDescription.getSubtitle().toString());
        }

        if (queueItemDescription.getTitle() != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, queueItemDescription.getTitle().toString());
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, queueItemDescription.getTitle().toString());
        }
        if (queueItemDescription.getSubtitle() != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, queueItemDescription.getSubtitle().toString());
        }

        // Tags the metadata with a fixed marker naming the provider that built it.
        builder.putString("__MUSIC_PROVIDER__", "SUPAPASS_DB");
        if (queueItemDescription.getIconUri() != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, queueItemDescription.getIconUri().toString());
        }

        // bundleNames stays null unless the extras hold the list. It is used twice below: once
        // joined into a CSV string for the metadata, and once put back into the description extras
        // as a list.
        ArrayList<String> bundleNames = null;
        if (queueItemDescriptionExtras != null) {
            String albumName = queueItemDescriptionExtras.getString("MEDIADESCRIPTION_EXTRA_ALBUM_TITLE");
            if ((albumName != null && albumName.trim().length() > 0)) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName);
            }

            // A boolean favourite flag becomes a heart rating: true is hearted and false is not
            // hearted.
            if (queueItemDescriptionExtras.containsKey("MEDIADESCRIPTION_EXTRA_TRACK_IS_FAVOURITE")) {
                builder.putRating(MediaMetadataCompat.METADATA_KEY_RATING, RatingCompat.newHeartRating(queueItemDescriptionExtras.getBoolean("MEDIADESCRIPTION_EXTRA_TRACK_IS_FAVOURITE")));
            }
            if (queueItemDescriptionExtras.containsKey("MEDIADESCRIPTION_EXTRA_ARTIST_ID")) {
                builder.putLong("MEDIADESCRIPTION_EXTRA_ARTIST_ID", Long.valueOf(queueItemDescriptionExtras.getLong("MEDIADESCRIPTION_EXTRA_ARTIST_ID")));
            }
            // MediaMetadataCompat.Builder has no boolean setter, so the free-tier flag is stored
            // as the string "true" or "false".
            if (queueItemDescriptionExtras.containsKey("MEDIADESCRIPTION_EXTRA_FREE_TIER")) {
                builder.putString("MEDIADESCRIPTION_EXTRA_FREE_TIER", String.valueOf(queueItemDescriptionExtras.getBoolean("MEDIADESCRIPTION_EXTRA_FREE_TIER")));
            }
            if (queueItemDescriptionExtras.containsKey("MEDIADESCRIPTION_EXTRA_TRACK_ARTIST_COLOUR_STRING")) {
                builder.putString("MEDIADESCRIPTION_EXTRA_TRACK_ARTIST_COLOUR_STRING", queueItemDescriptionExtras.getString("MEDIADESCRIPTION_EXTRA_TRACK_ARTIST_COLOUR_STRING"));
            }

            if (queueItemDescriptionExtras.containsKey("MEDIADESCRIPTION_EXTRA_BUNDLE_NAMES")) {
                bundleNames = queueItemDescriptionExtras.getStringArrayList("MEDIADESCRIPTION_EXTRA_BUNDLE_NAMES");
            }
        }
        // Missing bundle names only cause a warning; the CSV key below is then left out.
        if (bundleNames == null) {
            if (classLogger.isWarnEnabled()) classLogger.warn("buildMediaMetadataCompatFromQueueItem()", "could not get bundleNames, either queueItemDescription.getExtras() returned null or extras did not contain MEDIADESCRIPTION_EXTRA_BUNDLE_NAMES.", new Throwable());
        }

        // unique marker and start time, so repeated plays of the same media id can be told apart
        String trackStartedUniq = UUID.randomUUID().toString();
        Long trackStartedMillis = Long.valueOf(System.currentTimeMillis());
        builder.putString("__TRACK_STARTED_UNIQ__", trackStartedUniq);
        builder.putLong("__TRACK_STARTED_MILLIS__", trackStartedMillis);

        // The bundle names reach the metadata itself only as this single comma-joined string.
        if (bundleNames != null) {
            builder.putString("METADATA_KEY_BUNDLE_NAMES_CSV",
                    CsvJoiner.join(bundleNames, ","));
        }

        MediaMetadataCompat mediaMetadataCompat = builder.build();

        if (classLogger.isDebugEnabled()) new StringBuilder("Created MediaDescriptionCompat from QueueItem, mediaMetadataCompat: '").append(IdParser.describeMetadata(mediaMetadataCompat));
        if (classLogger.isDebugEnabled()) new StringBuilder("Created MediaDescriptionCompat from QueueItem, mediaMetadataCompat.getDescription(): '").append(IdParser.describe(mediaMetadataCompat.getDescription()));

        // copy the extras that are read back from the description of the built metadata
        Bundle metadataDescriptionExtras = mediaMetadataCompat.getDescription().getExtras();
        // When the built description has no extras bundle, none of these values are copied.
        if (metadataDescriptionExtras != null) {
            // Bundle names, artist id and colour are put back in their original types (list, long
            // and string), unlike the CSV string form they have in the metadata.
            if (bundleNames != null) {
                metadataDescriptionExtras.putStringArrayList("MEDIADESCRIPTION_EXTRA_BUNDLE_NAMES", bundleNames);
                if (classLogger.isDebugEnabled()) new StringBuilder("set MEDIADESCRIPTION_EXTRA_BUNDLE_NAMES: ").append(bundleNames);
            }
            if (queueItemDescriptionExtras != null) {
                if (queueItemDescriptionExtras.containsKey("MEDIADESCRIPTION_EXTRA_ARTIST_ID")) {
                    metadataDescriptionExtras.putLong("MEDIADESCRIPTION_EXTRA_ARTIST_ID", Long.valueOf(queueItemDescriptionExtras.getLong("MEDIADESCRIPTION_EXTRA_ARTIST_ID")));
                }
                if (queueItemDescriptionExtras.containsKey("MEDIADESCRIPTION_EXTRA_TRACK_ARTIST_COLOUR_STRING")) {
                    metadataDescriptionExtras.putString("MEDIADESCRIPTION_EXTRA_TRACK_ARTIST_COLOUR_STRING", queueItemDescriptionExtras.getString("MEDIADESCRIPTION_EXTRA_TRACK_ARTIST_COLOUR_STRING"));
                }
            }
        } else if (classLogger.isInfoEnabled()) {
            new Throwable();
        }

        return mediaMetadataCompat;
    }

    /**
     * Lists every artist as a browsable item, ordered by name, with the artist whose cleanName is
     * "team" placed last. Returns null, not an empty list, when the query fails.
     */
    @Override
    public final List<MediaBrowserCompat.MediaItem> getArtistItems() {

        if (logger.isDebugEnabled()) {
            new Throwable();
        }

        List<MediaBrowserCompat.MediaItem> artistItems = new ArrayList<>();

        try {
            Dao artistDao = this.dbHelper.getDao(Artist.class);
            QueryBuilder queryBuilder = artistDao.queryBuilder();
            // SQLite's NOCASE collation makes ASCII case irrelevant to the order; for example
            // "beta" sorts before "Gamma", whereas binary order would put "Gamma" first.
            queryBuilder.orderByRaw("name COLLATE NOCASE");
            List<Artist> artists = queryBuilder.query();

            // Holds the "team" artist item aside during the loop so it can be appended after all
            // the others.
            MediaBrowserCompat.MediaItem inappropriatelyFrenchItem = null;

            for (Artist artist : artists) {

                Uri artistIconUri = null;
                // A null imageURLString leaves the icon unset; unlike album and track art, an
                // empty string is still parsed into a Uri.
                if (artist.imageURLString != null) {
                    artistIconUri = Uri.parse(artist.imageURLString);
                }

                Bundle artistExtras = new Bundle();
                String artistJSONObject = artist.getJSONString();
                artistExtras.putString("MEDIADESCRIPTION_EXTRA_ARTIST_JSON", artistJSONObject);
                String mediaId = IdParser.createMediaId("__ARTIST__", String.valueOf(artist.id));

                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                        .setMediaId(mediaId)
                        .setTitle(artist.name)
                        .setIconUri(artistIconUri)
                        .setExtras(artistExtras)
                        .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

                if (logger.isDebugEnabled()) new StringBuilder("Added artist with iconUri: ").append(artistIconUri);

                // the "team" artist is sorted to the end
                if ("team".equals(artist.cleanName)) {
                    inappropriatelyFrenchItem = item;
                } else {
                    artistItems.add(item);
                }
            }

            if (inappropriatelyFrenchItem != null) {
                artistItems.add(inappropriatelyFrenchItem);
            }

        } catch (SQLException sqlexception) {
            errorLogger.report("Error building artists list from db", sqlexception);
            // The error is reported and null is returned, so callers must handle null as well as a
            // list.
            return null;
        }

        return artistItems;
    }

    /**
     * Parses the id string and loads the artist. Null input returns null; a non-numeric string is
     * reported, and the lookup then runs with a null id, leaving the result to
     * Artist.getArtistById.
     */
    private Artist findArtistById(String searchValue) throws SQLException {
        if (searchValue == null) {
            return null;
        }

        Integer searchValueInteger = null;
        try {
            searchValueInteger = Integer.parseInt(searchValue);
        } catch (Throwable throwable) {
            ErrorReporter.init();
            errorLogger.report("getMusicsByArtistIdOrderedByAlbumWithContextualId()", "called with non-number: " + searchValue, throwable);
        }

        Artist artist;
        artist = Artist.getArtistById(this.dbHelper, searchValueInteger);
        return artist;
    }

    /**
     * Returns an empty list for a null id or an unknown artist, null when a database error occurs,
     * and otherwise the album and track items built by getAlbumAndTrackItems.
     */
    @Override
    public final List<MediaBrowserCompat.MediaItem> getTrackItemsByArtist(String contextualMediaIdPrefix, String artistId, Integer restrictToAlbumId, boolean includeAlbums) {

        if (artistId == null) {
            return Collections.emptyList();
        }

        try {
            Artist artist = findArtistById(artistId);

            if (artist == null) {
                return Collections.emptyList();
            }

            return getAlbumAndTrackItems(contextualMediaIdPrefix, artist, restrictToAlbumId, includeAlbums);
        } catch (SQLException sqlexception) {
            errorLogger.report("Error building tracks-by-artist list from db for artist '" + ((Object) null) + "'", sqlexception);
            return null;
        }
    }

    /**
     * Rebuilds one playable track item from a contextual media id whose last segment is the track
     * id. Returns null when that segment is not an integer, the track is missing, or the lookup
     * fails.
     */
    @Override
    public final MediaBrowserCompat.MediaItem getMediaItem(final String contextualMediaId) {
        if (logger.isDebugEnabled()) new StringBuilder("called with contextualMediaId: '").append(contextualMediaId).append("'");

        // The last segment supplies the database id, and everything before it is kept as the
        // prefix, so the rebuilt item gets the same context path it was requested with.
        Integer lastIdPartInt = IdParser.parseInteger(IdParser.getLastSegment(contextualMediaId));
        String contextualMediaIdPrefix = IdParser.getContextualPrefix(contextualMediaId);

        MediaBrowserCompat.MediaItem mediaItem = null;
        if (lastIdPartInt != null) {
            Track track = null;
            try {
                track = Track.getById(dbHelper, lastIdPartInt);
            } catch (SQLException sqlexception) {
                errorLogger.report("Error getting track with id '" + lastIdPartInt + "'", sqlexception);
            }

            if (track != null) {
                // The favourite flag is always false and library mode is off here, so the item
                // does not reflect the favourites playlist and carries no artist colour.
                mediaItem = trackToItem(
                        track,
                        false,
                        contextualMediaIdPrefix,
                        false);
            }
        }

        return mediaItem;
    }

    /**
     * @param albumValue        if specified, only tracks in that album are returned, not the other tracks of artist
     */
    private final List<MediaBrowserCompat.MediaItem> getAlbumAndTrackItems(String contextualMediaIdPrefix, Artist artist, Integer albumValue, boolean includeAlbums) throws SQLException {
        // A null artist is logged and yields null, which is distinct from the empty list returned
        // when the artist has no albums.
        if (artist == null) {
            Logger.ensureConfigured();
            logger.error("getAlbumsAndTracksForArtist() called with null artist", new Throwable());
            return null;
        }

        // Favourite ids are read once per call and checked for every track, instead of querying
        // once per track.
        List<Integer> favouritePlaylistTrackIds = Playlist.getTrackIdsInPlaylist(this.dbHelper.getDao(Playlist.class), "favourites");

        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        for (Album album : artist.albums) {

            // With albumValue null every album passes; otherwise only the album with an equal id
            // passes, so albumValue 3 keeps album 3 and skips the rest.
            if (albumValue == null || album.id.equals(albumValue)) {

                if (includeAlbums) {

                    // The album row gets its own id segment, so prefix "P" and album 3 give
                    // "P|ALBUM_3"; its tracks keep the plain prefix, so track 42 reads "P|42"
                    // whether or not albums are included.
                    String newContextualMediaIdPrefix = contextualMediaIdPrefix + "|ALBUM_" + album.id;

                    result.add(albumToItem(album, newContextualMediaIdPrefix));
                }

                for (Track track : album.tracks) {

                    boolean isTrackInFavorites = (favouritePlaylistTrackIds != null) && favouritePlaylistTrackIds.contains(track.id);

                    // Loads the track's bundle names from the database before trackToItem reads
                    // them into the extras.
                    track.setBundleUniqueNames(dbHelper);
                    if (logger.isDebugEnabled()) new StringBuilder("track.setBundleUniqueNames() set: ").append(track.bundleUniqueNames);

                    result.add(trackToItem(track, isTrackInFavorites,
                            contextualMediaIdPrefix,
                            false));
                }
            }
        }

        return result;
    }

    /**
     * Builds library-mode items for a named playlist, in the order getTrackIdsInPlaylist returns.
     * Every item is flagged as a favourite and prefixed with the favourites playlist path,
     * whatever playlistName is. Missing tracks are logged and skipped; a database error stops the
     * loop and returns the items built so far, so the result is never null.
     */
    @Override
    public final List<MediaBrowserCompat.MediaItem> getPlaylistTrackItems(String playlistName) {

        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

        try {

            Dao playlistDao = this.dbHelper.getDao(Playlist.class);

            List<Integer> trackIdsInPlaylist = Playlist.getTrackIdsInPlaylist(playlistDao, playlistName);

            if (trackIdsInPlaylist != null) {

                // The trailing "|" lets trackToItem append the track id directly, giving
                // "<playlist path>|42".
                String contextualUriPrefix = IdParser.createMediaIdFromPath(null, new String[]{"__PLAYLIST__", "favourites"}) +
                        "|";

                // The DAOs are fetched once, outside the loop, and reused for every track.
                Dao trackDao = this.dbHelper.getDao(Track.class);
                Dao albumDao = this.dbHelper.getDao(Album.class);
                Dao artistDao = this.dbHelper.getDao(Artist.class);

                for (Integer dbTrackId : trackIdsInPlaylist) {

                    Track track = Track.getById(this.dbHelper, trackDao, dbTrackId);

                    if (track != null) {
                        // Refreshing loads the album row and then its artist, whose
                        // themeColorHEXCode is read in library mode; the album must be refreshed
                        // first because the second call dereferences track.album.artist.
                        albumDao.refresh(track.album);
                        artistDao.refresh(track.album.artist);
                        // The bundle names decide the row's padlock and the play check.
                        track.setBundleUniqueNames(dbHelper);

                            items.add(trackToItem(track, Boolean.TRUE.booleanValue(),
                                    contextualUriPrefix,
                                    true));
                    } else {
                        // A dangling id is logged together with the playlist size; the remaining
                        // ids are still processed.
                        Logger.ensureConfigured();
                        logger.error("Playlist '" + playlistName + "' in the db contained " + trackIdsInPlaylist.size() + " trackIds including id " + dbTrackId + " which is not in the Tracks db.", (Throwable) null);
                    }
                }
            }
        } catch (SQLException sqlexception) {
            errorLogger.report("Error building tracks-by-playlist list from db for playlist '" + playlistName + "'", sqlexception);
        }

        return items;
    }

    /**
     * Lists every FreeTrack row as a playable item. Returns an empty list when there are none and
     * the items built so far when the query fails, so it never returns null.
     */
    @Override
    public final List<MediaBrowserCompat.MediaItem> getFreeTrackItems() {

        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

        try {

            Dao freeTrackTrackDao = this.dbHelper.getDao(FreeTrack.class);
            List<FreeTrack> freeTracks = freeTrackTrackDao.queryForAll();

            if (freeTracks != null) {

                // The "__FREE_TRACKS__" path has a null second segment; the trailing "|" lets
                // freeTrackToItem append the id directly.
                String freeTrackPrefix = IdParser.createMediaIdFromPath(null, new String[]{"__FREE_TRACKS__", null}) +
                        "|";

                for (FreeTrack freeTrack : freeTracks) {
                    items.add(freeTrackToItem(freeTrack, freeTrackPrefix));
                }
            }

        } catch (SQLException sqlexception) {
            errorLogger.report("Error building FreeTracks list", sqlexception);
        }

        return items;
    }


    /**
     * Builds a playable item from a FreeTrack, whose own fields carry the track name, artist and
     * album art, so no album or artist rows are read. No separator is added after the prefix, so
     * callers end it with "|".
     */
    private static MediaBrowserCompat.MediaItem freeTrackToItem(final FreeTrack track,
                                                                final String contextualMediaIdPrefix) {

        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        String contextualMediaId;

        if (contextualMediaIdPrefix != null) {
            contextualMediaId = contextualMediaIdPrefix + track.id.toString();
            }
            else {
            contextualMediaId = track.id.toString();
        }

        builder.setMediaId(contextualMediaId)
                .setTitle(track.trackName)
                .setSubtitle(track.artistName)
        ;
        if (track.albumImageURLString != null && track.albumImageURLString.length() > 0) {
            Uri albumArtUri = Uri.parse(track.albumImageURLString);
            builder.setIconUri(albumArtUri);
        } else {
            builder.setIconUri((Uri) null);
        }

        Bundle extras = new Bundle();
        // Every free download plays without a subscription, so its row shows no padlock.
        extras.putBoolean("MEDIADESCRIPTION_EXTRA_FREE_TIER", true);

        builder.setExtras(extras);

        MediaDescriptionCompat description = builder.build();

        MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
        return mediaItem;
    }

    /**
     * Builds a browsable category item. Its id is the prefix plus the category id with no
     * separator, so a prefix ending in "CATEGORY_" and id 9 give "…CATEGORY_9".
     */
    private static MediaBrowserCompat.MediaItem categoryToItem(final Category category, final String contextualMediaIdPrefix) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(contextualMediaIdPrefix != null ? contextualMediaIdPrefix + category.id.toString() : category.id.toString())
                .setTitle(category.title);
        builder.setExtras(new Bundle());
        MediaDescriptionCompat description = builder.build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Resolves the artist first. A lookup error is only logged, so errors, unknown artists and
     * null ids all return an empty list here.
     */
    @Override
    public final List<MediaBrowserCompat.MediaItem> getCategoryItems(String restrictToArtistId, MediaCategories.Type type) {

        Artist artist = null;

        try {
            artist = findArtistById(restrictToArtistId);
        } catch (SQLException sqlexception) {
            Logger.ensureConfigured();
            logger.error("lookupArtistByIdString() errored for '" + restrictToArtistId + "'", sqlexception);
        }

        if (artist == null) {
            return Collections.emptyList();
        }

        return getCategoryItemsForArtist(artist, type);
    }

    /**
     * Lists an artist's categories as browsable items under a prefix that encodes the category
     * type and the artist id. Returns null for a null artist or a failed query.
     */
    private List<MediaBrowserCompat.MediaItem> getCategoryItemsForArtist(Artist artist, MediaCategories.Type type) {
        if (artist == null) {
            Logger.ensureConfigured();
            logger.error("getCategoriesForArtist() called with null artist", new Throwable());
            return null;
        }

        List<Category> categories;
        List<MediaBrowserCompat.MediaItem> result;
        String resultTypePrefix;

        try {
            Dao categoryDao = this.dbHelper.getDao(Category.class);

            // Only AUDIO has a type marker; every other type gets a null first path segment.
            if (type == MediaCategories.Type.AUDIO) {
                resultTypePrefix = "__ARTIST_BY_AUDIO_CATEGORIES__";
            }
            else {
                resultTypePrefix = null;
            }

            // The artist id is passed with a trailing "|" as its segment; each item's prefix then
            // adds "CATEGORY_" before categoryToItem appends the category id.
            String contextualMediaIdPrefix = IdParser.createMediaIdFromPath(null, new String[]{resultTypePrefix, artist.id + "|"});

            // Categories are matched by equality on the artistId column, and they keep the order
            // the query returns.
            categories = categoryDao.queryForEq("artistId", artist.id);

            result = new ArrayList<>();
            for (Category category : categories) {
                String categoryIdSegment = "CATEGORY_";
                result.add(categoryToItem(category, contextualMediaIdPrefix + categoryIdSegment));
            }
        } catch (SQLException sqlexception) {
            Logger.ensureConfigured();
            logger.error("getCategoriesForArtist() could not query categories", sqlexception);
            return null;
        }

        return result;
    }

    /**
     * Set the favourite flag of a track through the sync manager.
     * @param contextualMediaId The mediaId of the track for which Favourite will be flagged
     * @param favourite True if we're adding to Favourites, false if removing
     */
    @Override
    public final void setFavourite(String contextualMediaId, boolean favourite) {
        if (SupaPassPlayerApplication.logger.isDebugEnabled()) new StringBuilder("called with favourite: ").append(favourite).append(" for contextualMediaId: ").append(contextualMediaId).append(". Thread: ").append(Thread.currentThread().getName()).append(", isMainThread: ").append(UiUtils.isOnMainThread());
        // Nothing is written to the database here; the change goes to the sync manager with the
        // track id that IdParser.parseTrackId takes from the media id.
        LibrarySyncer syncManager = SupaPassPlayerApplication.getInstance().getSyncManager();

        if (syncManager != null) {
            Integer trackId = IdParser.parseTrackId(contextualMediaId);
            if (SupaPassPlayerApplication.logger.isDebugEnabled()) new StringBuilder("calling syncManager.setFavourite(trackId: ").append(trackId).append(", favourite: ").append(favourite).append(")...");
            syncManager.setFavourite2(trackId, favourite);
            return;
        }

        // Without a sync manager the request is dropped after a warning, and the void return gives
        // the caller no signal of it.
        if (SupaPassPlayerApplication.logger.isWarnEnabled()) SupaPassPlayerApplication.logger.warn("SupaPassDBMusicProvider.setFavourite()", "application.getSyncManager() returned null!", new Throwable());
    }

    /**
     * Requests or cancels an album download through the sync manager. An analytics event for the
     * download or removal, carrying metaBigList, is logged before the request. Returns
     * setAlbumOffline2's result, or false when there is no sync manager or no album id can be
     * parsed.
     */
    @Override
    public final boolean setAlbumOffline(String contextualMediaId, String metaBigList, boolean offline) {
        LibrarySyncer syncManager = SupaPassPlayerApplication.getInstance().getSyncManager();

        if (DownloadHelper.downloadLog.isDebugEnabled()) new StringBuilder("called with contextualMediaId: ").append(contextualMediaId).append(", offline: ").append(offline).append(")...");

        if (syncManager != null) {
            Integer albumId = IdParser.parseAlbumId(contextualMediaId);
            if (albumId != null) {
                if (offline) {
                    application.logAnalyticsEvent(Analytics.AnalyticsEvent.download_audio_album, albumId, metaBigList);
                } else {
                    application.logAnalyticsEvent(Analytics.AnalyticsEvent.remove_download_audio_album, albumId, metaBigList);
                }

                if (DownloadHelper.downloadLog.isDebugEnabled()) new StringBuilder("calling syncManager.setAlbumOffline(albumId: ").append(albumId).append(", offline: ").append(offline).append(")...");
                return syncManager.setAlbumOffline2(albumId, offline, application.getDownloadHelper(), null, null);
            }
            else {
                if (DownloadHelper.downloadLog.isWarnEnabled()) DownloadHelper.downloadLog.warn("SupaPassDBMusicProvider.setAlbumOfflineRequest()", "could not extract albumId from '" + contextualMediaId + "'", new Throwable());
                return false;
            }
        }

        if (DownloadHelper.downloadLog.isWarnEnabled()) DownloadHelper.downloadLog.warn("SupaPassDBMusicProvider.setAlbumOfflineRequest()", "application.getSyncManager() returned null!", new Throwable());
        return false;
    }

    /**
     * Loads the media items below parentMediaId in a background task and hands them to the callback.
     *
     * @param query search term; searching is not implemented
     */
    @Override
    public final void retrieveMediaAsync(final String parentMediaId, final String query, final Callback callback) {
        if (logger.isDebugEnabled()) new StringBuilder("called. Thread: ").append(Thread.currentThread().getName());

        // Running off the main thread only causes a warning; the task is started either way.
        if (! UiUtils.isOnMainThread()) {
            if (logger.isWarnEnabled()) logger.warn("retrieveMediaAsync()", "called on non-main thread: " + Thread.currentThread().getName(), new Throwable());
        }

        // doInBackground loads the list and onPostExecute hands it to the callback; the cast there
        // relies on loadBrowseItems always returning a list.
        new AsyncMediaTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadBrowseItems();
            }

            @Override
            protected void onPostExecute(Object result) {
                sendResult((List<MediaBrowserCompat.MediaItem>) result);
            }

            private List<MediaBrowserCompat.MediaItem> loadBrowseItems() {
                List<MediaBrowserCompat.MediaItem> mediaItems;
                // Any non-null query, including an empty string, is reported and gets an empty
                // list.
                if (query != null) {
                    errorLogger.report("retrieveMediaAsync.doInBackground()", "search not implemented", new Throwable());
                    mediaItems = new ArrayList<>();
                }
                else {
                    // MediaCategories is given this provider to resolve parentMediaId; a null
                    // result becomes an empty list, so the callback never receives null from here.
                    mediaItems = MediaCategories.getMediaItemsForBrowseCategory(parentMediaId, DbMusicProvider.this, true);
                    if (mediaItems == null) {
                        if (logger.isWarnEnabled()) logger.warn("retrieveMediaAsync()", "getMediaItemsForBrowseCategory(parentMediaId: '" + parentMediaId + "') returned null", new Throwable());
                        mediaItems = new ArrayList<>();
                    }
                }
                if (logger.isDebugEnabled()) new StringBuilder("returning mediaItems List size ").append(mediaItems.size()).append(". Thread: ").append(Thread.currentThread().getName());
                return mediaItems;
            }

            private void sendResult(List<MediaBrowserCompat.MediaItem> mediaItems) {
                // With no callback, the loaded list is discarded.
                if (callback != null) {
                    if (logger.isDebugEnabled()) new StringBuilder("doInBackground() returned, calling callback. Thread: ").append(Thread.currentThread().getName());
                    callback.onResult(mediaItems);
                }
            }
        }.start(new Void[0]);
    }

    /**
     * Returns a new copy of the metadata with either a playback source or a user error message id.
     * Decisions run in order: a downloaded file, then sync required, then a stream URL from the
     * API, then a no-connection error. Each step runs only when the earlier ones set neither a
     * local source nor a message id.
     */
    @Override
    public final MediaMetadataCompat populateMetadataSource(MediaMetadataCompat metadata, String preferredStreamFormat) {
        // The track id is the media id's last segment, so "P|42" gives 42; a non-numeric segment
        // throws NumberFormatException here, outside the try below.
        Integer dbTrackId = Integer.valueOf(IdParser.getLastSegment(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)));

        // Connectivity as a Boolean; null counts as connected when deciding whether to fetch a
        // stream.
        Boolean isOnline = application.getInternetAvailabilityChecker().isConnected();
        // Becomes true only when a downloaded file is chosen, and is written out as
        // __OFFLINE_STATUS__.
        boolean isOfflineForAndroidAuto = false;
        Boolean logPlayback = null;
        // A non-null value both signals an error to the player and blocks the stream fetch below.
        Integer userMessageResId = null;

        Long sourceObtainedMillis = null;

        String sourceUrl = null;
        PlaybackSources.PlaybackSourceType sourceProtocol = null;
        try {
            List<DownloadHelper.FileLocation> existingTrackFiles = application.getDownloadHelper().getExistingTrackFiles(dbTrackId.intValue());

                if (existingTrackFiles != null && existingTrackFiles.size() > 0) {
                    // A downloaded file plays once the library is synced (isOnline() false), with
                    // or without a connection. Before that, the track is not streamed either. An
                    // error message id is set, which skips the stream fetch below, and a sync is
                    // started when the connectivity checker reports a connection.
                    if (!application.isOnline()) {
                        sourceProtocol = PlaybackSources.PlaybackSourceType.LOCAL_FILE;
                        // The first listed file location is used as the local source path.
                        sourceUrl = existingTrackFiles.get(0).file.getAbsolutePath();
                        isOfflineForAndroidAuto = true;
                    }
                    else {
                        if (!isOnline) {
                            userMessageResId = R.string.playback_error_sync_required_no_connectivity;
                        }
                        else {
                            userMessageResId = R.string.playback_error_sync_required;
                                // When connected, a sync is started asynchronously with the
                                // download helper and the channel restriction, while this attempt
                                // still fails with playback_error_sync_required.
                                application.getSyncManager().startSyncAsync(true, application.getDownloadHelper(), SupaPassPlayerApplication.getInstance().getRestrictToChannelCleanName());
                        }
                    }
                }

        } catch (Throwable throwable) {
            // Any failure while locating files clears the local-source state and falls through to
            // the stream path, unless a message id was already set.
            if (logger.isWarnEnabled()) logger.warn("populateMetadataSource()", "error finding file for dbTrackId: '" + dbTrackId + "'", throwable);
            isOfflineForAndroidAuto = false;
            sourceUrl = null;
        }

        // Streaming is tried only when no local file was chosen and no message id was set, so a
        // downloaded track that still needs a sync never reaches the API.
        if (!isOfflineForAndroidAuto && userMessageResId == null) {
            if (isOnline == null || isOnline) {

                    try {
                        ApiClientManager apiClientManager = application.getApiClientManager();
                        // The timestamp is taken before the request, so getValidSource measures
                        // the URL's age from when the fetch began.
                        sourceObtainedMillis = System.currentTimeMillis();
                        // The API returns the stream URL and whether plays should be reported; the
                        // protocol is derived from the URL.
                        PlaybackSettings playbackSettings = apiClientManager.fetchPlaybackSettings(dbTrackId, preferredStreamFormat);

                        sourceUrl = playbackSettings.url;
                        logPlayback = playbackSettings.reportPlayLogs;
                        sourceProtocol = PlayerInfo.detectSourceType(sourceUrl);

                        if (logger.isDebugEnabled()) new StringBuilder("got source URL to track ").append(dbTrackId).append(" and extracted protocol '").append(sourceProtocol).append("': '").append(sourceUrl).append("'");

                    } catch (RESTException e) {
                        // The status is compared with Integer.equals, so a null status code falls
                        // to the generic branch.
                        if (Integer.valueOf(451).equals(e.getStatusCode())) {
                            ErrorReporter.init();
                            errorLogger.report("451 returned when getting stream url for trackId " + dbTrackId + " for user " + SupaPassPlayerApplication.getInstance().getUserId());

                            // The generic legal message is the default, and it stays when the body
                            // is null, is not JSON, or has no "error" string.
                            userMessageResId = R.string.error_media_legal_generic;
                            String responseBody = e.getResponseBody();

                            if (responseBody != null) {

                                try {
                                    JsonParser jsonParser = new JsonParser();

                                    // A missing "error" field makes get return null, and the
                                    // exception from getAsString is caught below, keeping the
                                    // default.
                                    JsonObject responseBodyObject = jsonParser.parse(responseBody).getAsJsonObject();
                                    String errorMessage = responseBodyObject.get("error").getAsString();

                                    if (logger.isDebugEnabled()) new StringBuilder("extracted error message from response body JSON: '").append(errorMessage).append("'");

                                    if (errorMessage != null) {
                                        // An exact match on the server's message text picks a
                                        // specific resource; any other text keeps the generic
                                        // legal message.
                                        switch (errorMessage) {
                                            case "No valid subscription." :
                                                userMessageResId = R.string.error_media_not_subscribed;
                                                break;
                                            case "Account in use on another device." :
                                                userMessageResId = R.string.error_media_legal_account_in_use;
                                                break;
                                            case "Track unavailable due to licensing restrictions." :
                                                userMessageResId = R.string.error_media_legal_territory_disallowed;
                                                break;
                                            default:
                                                userMessageResId = R.string.error_media_legal_generic;
                                                break;
                                        }
                                    }

                                } catch (Throwable throwable) {
                                    if (logger.isWarnEnabled()) logger.warn("populateMetadataSource()", "could not parse server 451 response body as JSON: '" + responseBody + "'", throwable);

                                }
                            }
                        } else {
                            ErrorReporter.init();
                            errorLogger.report("RESTException getting stream url for trackId " + dbTrackId + " for user " + SupaPassPlayerApplication.getInstance().getUserId(), e);

                            // Any other REST status is reported with the user id and shown as a
                            // general loading error.
                            userMessageResId = R.string.error_loading_media;
                        }
                    } catch (Throwable throwable) {
                        // Failures other than RESTException, such as a null response from the API
                        // client, are reported and mapped to the same loading error.
                        errorLogger.report("populateMetadataSource", "Error getting stream url for trackId " + dbTrackId + ", userId: " + application.getUserId(), throwable);
                        userMessageResId = R.string.error_loading_media;
                    }
            }
            else {

                // The checker reported no connection, so no request is made.
                userMessageResId = R.string.error_no_connection;

            }
        }

        // The builder starts from a copy of the incoming metadata, so the media id, titles and
        // queueItemToMetadata keys are kept.
        MediaMetadataCompat.Builder builder = (new MediaMetadataCompat.Builder(metadata))
                .putString("__OFFLINE_STATUS__", Boolean.toString(isOfflineForAndroidAuto))
                ;
        // The play-logging flag is written only when the API answered; for local files and errors,
        // any value copied from earlier metadata stays.
        if (logPlayback != null) {
            builder.putString("__LOG_PLAYBACK_FOR_OFFLINE_STREAM__", logPlayback.toString());
        }

        // __SOURCE__ and __STREAMING_PROTOCOL__ are written even when null, which overwrites
        // values copied from an earlier attempt.
        if (sourceUrl != null) {
            builder.putString("__SOURCE__", sourceUrl);
        }
        else {
            builder.putString("__SOURCE__", (String)null);
        }
        if (sourceProtocol != null) {
            builder.putString("__STREAMING_PROTOCOL__", sourceProtocol.toString());
        }
        else {
            builder.putString("__STREAMING_PROTOCOL__", (String)null);
        }
        // No new timestamp is written for local files or errors, so a value copied from earlier
        // metadata stays.
        if (sourceObtainedMillis != null) {
            builder.putLong("__SOURCE_OBTAINED_MILLIS__", sourceObtainedMillis);
        }
         if (userMessageResId != null) {
            builder.putLong("__USER_ERROR_MESSAGE_RESID__", userMessageResId);
        }
        else { // reset, as the metadata may carry an error from a previous attempt
            builder.putLong("__USER_ERROR_MESSAGE_RESID__", 0L);
        }

        MediaMetadataCompat newMetadata = builder.build();

        if (logger.isDebugEnabled()) {
            Bitmap oldIconBitmap = metadata.getDescription().getIconBitmap();
            Bitmap oldAlbumArtBitmap = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
            Bitmap newIconBitmap = newMetadata.getDescription().getIconBitmap();
            Bitmap newAlbumArtBitmap = newMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
            new StringBuilder("oldMetadata's icon ").append(oldIconBitmap)
                    .append(", oldFullBitmap: ").append(oldAlbumArtBitmap)
                    .append("; newIconBitmap: ").append(newIconBitmap)
                    .append(", newFullBitmap: ").append(newAlbumArtBitmap);

            new StringBuilder("oldMetadata: ").append(IdParser.describeMetadata(metadata));
        }

        return newMetadata;
    }

    /**
     * @param mediaMetadataCompat metadata holding a previously obtained source url
     * @param maxAgeMillis the maximum age of the source url
     * @return the source url from the metadata if it was obtained recently enough, null otherwise.
     */
    public static final String getValidSource(MediaMetadataCompat mediaMetadataCompat, int maxAgeMillis, Long newerThanTime) {

        // With no reference time, no cached source is reused.
        if (newerThanTime == null) {
            return null;
        }

        // An empty or missing __SOURCE__ counts as no source.
        String cachedPlayUrl = mediaMetadataCompat.getString("__SOURCE__");
        if (cachedPlayUrl != null && cachedPlayUrl.length() > 0) {
            // getLong returns 0 for a missing key, so a missing timestamp makes the source look
            // very old, and it is treated as expired.
            Long sourceObtainedMillis = mediaMetadataCompat.getLong("__SOURCE_OBTAINED_MILLIS__");
            if (sourceObtainedMillis != null) {
                // newerThanTime is added to both sides of the comparison and cancels out, so the
                // test reduces to sourceObtainedMillis + 5000 < currentTime - maxAgeMillis.
                long bridgeAndroidMillisOffset = newerThanTime - maxAgeMillis;
                long now = System.currentTimeMillis() + bridgeAndroidMillisOffset;

                long minAgeMillis = sourceObtainedMillis + newerThanTime + 5000L; // 5 second tolerance
                // Worked example with maxAgeMillis 60000 and a URL obtained at T: at T+64000 the
                // limit T+5000 is not below T+4000, so the URL is returned; at T+70000 the limit
                // T+5000 is below T+10000, so it is expired.
                if (minAgeMillis < now) {
                    // Cache has expired
                    return null;
                }

                return cachedPlayUrl;
            }
        }

        return null;
    }

}
