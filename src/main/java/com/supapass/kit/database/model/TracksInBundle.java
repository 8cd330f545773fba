/*
 * Keeps link rows between tracks and bundles, with helpers that delete every link of one bundle or
 * of one track. The generic deleteWhere is shared with VideosInBundle.
 */
package com.supapass.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import unnamed.Component;
import unnamed.DatabaseHelper;

/**
 * Links a track to a bundle it is on.
 */
@DatabaseTable
public class TracksInBundle extends Component<Integer> {
	@DatabaseField(generatedId = true)
	public Integer id;
	@DatabaseField(foreign = true)
	public Track track;
	@DatabaseField(foreign = true)
	public ChannelBundle channelBundle;

	public TracksInBundle() {
	}

	public TracksInBundle(Track track, ChannelBundle channelBundle) {
		this.track = track;
		this.channelBundle = channelBundle;
	}

	public static Dao<TracksInBundle, Integer> getDao(DatabaseHelper dbHelper) throws SQLException {
		return dbHelper.getDao(TracksInBundle.class);
	}

	public static int deleteForBundleId(Dao<TracksInBundle, Integer> dao, Integer bundleId) throws SQLException {
		// channelBundle_id and track_id are ORMLite's default column names for the two foreign
		// fields.
		return deleteWhere(dao, "channelBundle_id", bundleId);
	}

	public static int deleteForTrackId(Dao<TracksInBundle, Integer> dao, Integer trackId) throws SQLException {
		return deleteWhere(dao, "track_id", trackId);
	}

	/**
	 * Deletes every row whose column equals value and returns how many rows went; with no match it
	 * returns 0.
	 */
	static <T> int deleteWhere(Dao<T, Integer> dao, String column, Integer value) throws SQLException {
		DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
		deleteBuilder.where().eq(column, value);
		return deleteBuilder.delete();
	}
}
