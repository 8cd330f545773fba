/*
 * Joins a video to a collection, with videoSortOrder giving its place in that collection.
 */
package com.supapass.kit.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.Component;

/**
 * Links a video to a collection at a position.
 */
@DatabaseTable
public class VideosInCollection extends Component<Integer> {
	@DatabaseField(generatedId = true)
	public Integer id;
	@DatabaseField(foreign = true)
	public VideoCollection videoCollection;
	@DatabaseField(foreign = true)
	public Video video;
	@DatabaseField
	public int videoSortOrder;

	public VideosInCollection() {
	}

	/**
	 * videoSortOrder is a primitive, so a row built without one holds 0.
	 */
	public VideosInCollection(VideoCollection videoCollection, Video video, int videoSortOrder) {
		this.videoCollection = videoCollection;
		this.video = video;
		this.videoSortOrder = videoSortOrder;
	}
}
