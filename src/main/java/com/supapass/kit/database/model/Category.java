/*
 * Keeps an artist's category row. The API's id lists become link rows, which are read back in
 * position order through the two lazy collections. getCategoriesForArtist finds categories by
 * their artistId column.
 */
package com.supapass.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import unnamed.Component;

/**
 * An artist's category of albums and video collections.
 */
@DatabaseTable
public class Category extends Component<Integer> {
	@DatabaseField(id = true)
	public Integer id;
	@DatabaseField
	public Integer artistId;
	@DatabaseField
	public String title;
	@DatabaseField
	public Integer sortOrderAudio;
	@DatabaseField
	public Integer sortOrderVideo;

	/** From the API; the db keeps them as AlbumsInCategory and VideoCollectionsInCategory rows. */
	public List<Integer> albumIds;
	/**
	 * Like albumIds, this is not a column, so it is null on a category read from the db.
	 */
	public List<Integer> videoCollectionIds;

	/**
	 * Transient, so Gson skips it; the rows are ordered by the link rows' position column.
	 */
	@ForeignCollectionField(orderColumnName = "position")
	public transient ForeignCollection<AlbumsInCategory> albumLookup;
	@ForeignCollectionField(orderColumnName = "position")
	public transient ForeignCollection<VideoCollectionsInCategory> videoCollectionsLookup;

	public Category() {
	}

	/**
	 * Matches the plain artistId column, not a foreign key.
	 */
	public static List<Category> getCategoriesForArtist(Dao<Category, Integer> dao, Integer artistId) throws SQLException {
		return dao.queryForEq("artistId", artistId);
	}

	@Override
	public String toString() {
		return "Category{id=" + id + ", title='" + title + "'}";
	}
}
