/*
 * Joins an album to a category; position is the column Category.albumLookup orders these rows by.
 */
package com.supapass.kit.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.Component;

/**
 * Links an album to a category at a position.
 */
@DatabaseTable
public class AlbumsInCategory extends Component<Integer> {
	@DatabaseField(generatedId = true)
	public Integer id;
	@DatabaseField(foreign = true)
	public Album album;
	@DatabaseField(foreign = true)
	public Category category;
	@DatabaseField
	public int position;

	public AlbumsInCategory() {
	}

	/**
	 * ORMLite uses the no-argument constructor; this one is for building new link rows.
	 */
	public AlbumsInCategory(Album album, Category category, int position) {
		this.album = album;
		this.category = category;
		this.position = position;
	}
}
