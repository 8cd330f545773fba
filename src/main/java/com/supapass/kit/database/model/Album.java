/*
 * Keeps an album row and its eagerly loaded tracks, storing the free-tier state as an enum ordinal
 * and the bundle names as one comma-separated string. persistCollections makes the stored tracks
 * match the in-memory collection, deleting stale rows before creating or updating the rest. The
 * static helpers look albums up by id or by artist.
 */
package com.supapass.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import rx.functions.Action1;
import unnamed.Component;
import unnamed.DatabaseHelper;

/**
 * An artist's album with its tracks, as the API sends it and as the db keeps it.
 */
@DatabaseTable
public class Album extends Component<Integer> {
	/**
	 * Stored by ordinal through setFreeTierState, so NONE=0, SOME=1 and ALL=2; reordering the
	 * constants changes what existing rows mean.
	 */
	public enum FreeTierState {NONE, SOME, ALL}

	public interface AlbumCallback {
		void callback(int added, int removed);
	}

	@DatabaseField(id = true)
	public Integer id;
	@DatabaseField
	public String name;
	@DatabaseField
	public Integer year;
	@DatabaseField
	public String imageURLString;
	@DatabaseField
	public String artistName;
	@DatabaseField
	public Boolean offlineSyncRequested;
	@DatabaseField(foreign = true, columnName = "artist")
	public Artist artist;
	@DatabaseField(columnName = "freeTierState")
	public Integer freeTierStateInt;
	@DatabaseField
	public String atLeastOneTrackOnBundlesCSV;

	/**
	 * Eager, so the tracks are read whenever the album is read; persistCollections writes them
	 * back.
	 */
	@ForeignCollectionField(eager = true)
	public Collection<Track> tracks;

	public Album() {
	}

	public void setFreeTierState(FreeTierState freeTierState) {
		freeTierStateInt = freeTierState == null ? null : freeTierState.ordinal();
	}

	public FreeTierState getFreeTierState() {
		// A stored value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return freeTierStateInt == null ? null : FreeTierState.values()[freeTierStateInt];
	}

	public void setAtLeastOneTrackOnBundlesCSV(String csv) {
		atLeastOneTrackOnBundlesCSV = csv;
	}

	public Collection<String> getAtLeastOneTrackOnBundles() {
		return splitCsv(atLeastOneTrackOnBundlesCSV);
	}

	public ArrayList<Track> getTracksAsList() {
		// Always a new list, empty when tracks is null, so callers may change it without touching
		// the album.
		return tracks == null ? new ArrayList<>() : new ArrayList<>(tracks);
	}

	/**
	 * Writes this album's tracks: db tracks no longer on the album are deleted (onDelete runs
	 * first), and every track of the album is created or updated (onCreate runs after).
	 */
	public void persistCollections(DatabaseHelper dbHelper, Action1<Track> onDelete, Action1<Track> onCreate, AlbumCallback callback) throws SQLException, NoSuchFieldException, InvocationTargetException, IllegalAccessException {
		Dao<Track, Integer> trackDao = dbHelper.getDao(Track.class);
		List<Integer> ids = new ArrayList<>();
		for (Track track : getTracksAsList()) {
			ids.add(track.id);
		}
		int removed = 0;
		// Stored tracks whose id is not on the album are deleted, so an empty or null collection
		// removes every stored track of the album. For example, with 1, 2, 3 stored and 2, 3, 4 on
		// the album, track 1 is deleted and removed becomes 1.
		for (Track track : trackDao.queryForEq("album", id)) {
			if (!ids.contains(track.id)) {
				if (onDelete != null) {
					onDelete.call(track);
				}
				trackDao.delete(track);
				removed++;
			}
		}
		int added = 0;
		for (Track track : getTracksAsList()) {
			// Sets the back-reference so the album column is written with this album's id.
			track.album = this;
			// Counted only when a new row is inserted; in the example, 4 is created (added=1)
			// while 2 and 3 are updated.
			if (trackDao.createOrUpdate(track).isCreated()) {
				added++;
			}
			if (onCreate != null) {
				onCreate.call(track);
			}
		}
		if (callback != null) {
			callback.callback(added, removed);
		}
	}

	public static Dao<Album, Integer> getDao(DatabaseHelper dbHelper) throws SQLException {
		return dbHelper.getDao(Album.class);
	}

	public static List<Album> getAlbumsForArtist(Dao<Album, Integer> albumDao, Integer artistId) throws SQLException {
		return albumDao.queryForEq("artist", artistId);
	}

	public static Album getById(DatabaseHelper dbHelper, Integer id) throws SQLException {
		return getById(getDao(dbHelper), id);
	}

	public static Album getById(Dao<Album, Integer> albumDao, Integer id) throws SQLException {
		return albumDao.queryForId(id);
	}

	static Collection<String> splitCsv(String csv) {
		// Null or empty gives an empty list, and "a,b" gives [a, b]; the parts are not trimmed.
		return csv == null || csv.length() == 0 ? new ArrayList<>() : new ArrayList<>(Arrays.asList(csv.split(",")));
	}

	@Override
	public String toString() {
		return "Album{id=" + id + ", name='" + name + "'}";
	}
}
