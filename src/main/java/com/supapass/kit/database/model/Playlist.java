/*
 * Stores one row per playlist name, with its track ids and pending ids kept as serialized lists.
 * The static helpers find a playlist by name.
 */
package com.supapass.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.Component;

/**
 * A user's named playlist ("favourites"). notSyncedTrackIds holds the ids changed while the API
 * could not be told.
 */
@DatabaseTable
public class Playlist extends Component<Integer> {
	@DatabaseField(generatedId = true)
	public Integer id;
	/**
	 * Unique, so inserting a second playlist with the same name fails.
	 */
	@DatabaseField(unique = true)
	public String name;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public ArrayList<Integer> trackIds;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public ArrayList<Integer> notSyncedTrackIds;

	public Playlist() {
	}

	public static Playlist getOneByName(Dao<Playlist, Integer> dao, String name) throws SQLException {
		return dao.queryBuilder().where().eq("name", name).queryForFirst();
	}

	public static List<Integer> getTrackIdsInPlaylist(Dao<Playlist, Integer> dao, String name) throws SQLException {
		Playlist playlist = getOneByName(dao, name);
		// Null when no playlist has that name; otherwise the stored list itself, which may be null
		// or empty.
		return playlist == null ? null : playlist.trackIds;
	}
}
