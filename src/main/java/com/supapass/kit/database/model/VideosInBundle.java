/*
 * Keeps link rows between videos and bundles, with helpers that delete every link of one bundle or
 * one video through TracksInBundle.deleteWhere. getDao is also reachable through the Companion
 * instance.
 */
package com.supapass.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import unnamed.Component;
import unnamed.DatabaseHelper;

/**
 * Links a video to a bundle it is on.
 */
@DatabaseTable
public class VideosInBundle extends Component<Integer> {
	public static final Companion Companion = new Companion();

	@DatabaseField(generatedId = true)
	public Integer id;
	/**
	 * Its column is video_id, the name that setBundleUniqueNames and deleteForVideoId query by.
	 */
	@DatabaseField(foreign = true)
	public Video video;
	@DatabaseField(foreign = true)
	public ChannelBundle channelBundle;

	public VideosInBundle() {
	}

	public VideosInBundle(Video video, ChannelBundle channelBundle) {
		this.video = video;
		this.channelBundle = channelBundle;
	}

	public static Dao<VideosInBundle, Integer> getDao(DatabaseHelper dbHelper) throws SQLException {
		return dbHelper.getDao(VideosInBundle.class);
	}

	public static int deleteForBundleId(Dao<VideosInBundle, Integer> dao, Integer bundleId) throws SQLException {
		// Returns how many link rows were deleted, or 0 if the bundle had none.
		return TracksInBundle.deleteWhere(dao, "channelBundle_id", bundleId);
	}

	public static int deleteForVideoId(Dao<VideosInBundle, Integer> dao, Integer videoId) throws SQLException {
		return TracksInBundle.deleteWhere(dao, "video_id", videoId);
	}

	public static final class Companion {
		/**
		 * Returns the same dao as the static getDao.
		 */
		public Dao<VideosInBundle, Integer> getDao(DatabaseHelper dbHelper) throws SQLException {
			return VideosInBundle.getDao(dbHelper);
		}
	}
}
