/*
 * Keeps a track row, tied to its album by the album column. The download flag and the bundle names
 * are held only in memory; setBundleUniqueNames fills the names from TracksInBundle and
 * ChannelBundle rows. The static helpers load tracks by id or, lazily through Rx, by album.
 */
package com.supapass.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.supapass.android.player.SupaPassPlayerApplication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import unnamed.Component;
import unnamed.DatabaseHelper;

/**
 * A track of an album. bundleUniqueNames comes from the API or from the TracksInBundle links.
 */
@DatabaseTable
public class Track extends Component<Integer> {
	public enum OfflineStatus {DOWNLOADING, CACHED, ERRORED, REQUESTED_QUEUED, REQUESTED_DOWNLOADS_PAUSED}

	@DatabaseField(id = true)
	public Integer id;
	@DatabaseField
	public String name;
	@DatabaseField
	public String artistName;
	@DatabaseField
	public Integer artistId;
	@DatabaseField
	public Integer trackNumber;
	@DatabaseField
	public Integer duration;
	@DatabaseField
	public Boolean isFreeTier;
	/**
	 * The column name album is what Album.persistCollections and getTracksForAlbumRx query by.
	 */
	@DatabaseField(foreign = true, columnName = "album")
	public Album album;

	public boolean download;
	public ArrayList<String> bundleUniqueNames;

	public Track() {
	}

	public void setBundleUniqueNames(DatabaseHelper dbHelper) throws SQLException {
		// Replaced rather than appended to, so repeated calls do not duplicate names.
		bundleUniqueNames = new ArrayList<>();
		Dao<TracksInBundle, Integer> linkDao = dbHelper.getDao(TracksInBundle.class);
		Dao<ChannelBundle, Integer> bundleDao = dbHelper.getDao(ChannelBundle.class);
		for (TracksInBundle link : linkDao.queryForEq("track_id", id)) {
			if (link.channelBundle != null) {
				// The foreign field holds only the bundle id, so the full row is loaded to read
				// its unique name; links to missing bundles are skipped.
				ChannelBundle bundle = bundleDao.queryForId(link.channelBundle.getId());
				if (bundle != null) {
					bundleUniqueNames.add(bundle.getUniqueName());
				}
			}
		}
	}

	public static Track getById(DatabaseHelper dbHelper, Integer id) throws SQLException {
		return getById(dbHelper, dbHelper.getDao(Track.class), id);
	}

	public static Track getById(DatabaseHelper dbHelper, Dao<Track, Integer> trackDao, Integer id) throws SQLException {
		return trackDao.queryForId(id);
	}

	public static Observable<List<Track>> getTracksForAlbumRx(SupaPassPlayerApplication app, Integer albumId) {
		// Nothing is queried until subscription, and the tracks come back sorted by trackNumber,
		// ascending.
		return Observable.fromCallable(() -> {
			Dao<Track, Integer> trackDao = app.getDatabaseHelper().getDao(Track.class);
			return trackDao.queryBuilder().orderBy("trackNumber", true).where().eq("album", albumId).query();
		});
	}

	@Override
	public String toString() {
		return "Track{id=" + id + ", name='" + name + "'}";
	}
}
