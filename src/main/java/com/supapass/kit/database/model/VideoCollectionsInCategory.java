/*
 * Joins a video collection to a category; Category.videoCollectionsLookup reads these rows ordered
 * by position.
 */
package com.supapass.kit.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.Component;

/**
 * Links a video collection to a category at a position.
 */
@DatabaseTable
public class VideoCollectionsInCategory extends Component<Integer> {
	/**
	 * Generated by the db, so rows built with the constructor have a null id until they are
	 * created.
	 */
	@DatabaseField(generatedId = true)
	public Integer id;
	@DatabaseField(foreign = true)
	public VideoCollection videoCollection;
	@DatabaseField(foreign = true)
	public Category category;
	@DatabaseField
	public int position;

	public VideoCollectionsInCategory() {
	}

	public VideoCollectionsInCategory(VideoCollection videoCollection, Category category, int position) {
		this.videoCollection = videoCollection;
		this.category = category;
		this.position = position;
	}
}
