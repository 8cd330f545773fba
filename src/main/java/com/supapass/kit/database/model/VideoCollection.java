/*
 * Keeps a video-collection row, storing its free-tier state and bundle names the same way Album
 * does by reusing Album.FreeTierState and Album.splitCsv. videoIds comes from the API and is not a
 * column.
 */
package com.supapass.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import unnamed.Component;
import unnamed.DatabaseHelper;

/**
 * A named, ordered group of an artist's videos.
 */
@DatabaseTable
public class VideoCollection extends Component<Integer> {
	@DatabaseField(id = true)
	public Integer id;
	@DatabaseField
	public Integer artistId;
	@DatabaseField
	public String title;
	@DatabaseField
	public String imageUrl;
	@DatabaseField
	public Integer position;
	@DatabaseField(columnName = "freeTierState")
	public Integer freeTierStateInt;
	@DatabaseField
	public String atLeastOneVideoOnBundlesCSV;

	/** The collection's video ids in order, from the API. */
	public List<Integer> videoIds;

	public VideoCollection() {
	}

	public void setFreeTierState(Album.FreeTierState freeTierState) {
		// Stored by the ordinal of Album.FreeTierState, so both tables depend on that enum's
		// order.
		freeTierStateInt = freeTierState == null ? null : freeTierState.ordinal();
	}

	public Album.FreeTierState getFreeTierState() {
		return freeTierStateInt == null ? null : Album.FreeTierState.values()[freeTierStateInt];
	}

	public void setAtLeastOneVideoOnBundlesCSV(String csv) {
		atLeastOneVideoOnBundlesCSV = csv;
	}

	public Collection<String> getAtLeastOneVideoOnBundles() {
		// A null or empty CSV gives an empty list.
		return Album.splitCsv(atLeastOneVideoOnBundlesCSV);
	}

	public static String getColumnAlias(String column) {
		// For example, getColumnAlias("title") gives "VideoCollection_title".
		return VideoCollection.class.getSimpleName() + "_" + column;
	}

	public static List<VideoCollection> getVideoCollectionsForArtist(Dao<VideoCollection, Integer> dao, Integer artistId) throws SQLException {
		// Matches the artistId column; the position column is not used for ordering here.
		return dao.queryForEq("artistId", artistId);
	}

	@Override
	public String toString() {
		return "VideoCollection{id=" + id + ", title='" + title + "'}";
	}
}
