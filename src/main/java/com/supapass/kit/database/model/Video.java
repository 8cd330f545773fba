/*
 * Keeps a video row. bodyHtml and the bundle names live only in memory; the names are filled from
 * VideosInBundle and ChannelBundle rows. COLUMNS lists the stored column names for building
 * prefixed column lists.
 */
package com.supapass.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.Component;
import unnamed.DatabaseHelper;

/**
 * A channel video: "supapass" videos are streamed through the API, "youtube" ones from their url.
 */
@DatabaseTable
public class Video extends Component<Integer> {
	private static final String[] COLUMNS = {"id", "artistId", "source", "url", "thumbnail", "title", "body", "isFreeTier", "commentsEnabled", "createdAt", "updatedAt"};

	@DatabaseField(id = true)
	public Integer id;
	@DatabaseField
	public Integer artistId;
	@DatabaseField
	public String source;
	@DatabaseField
	public String url;
	@DatabaseField
	public String thumbnail;
	@DatabaseField
	public String title;
	@DatabaseField
	public String body;
	@DatabaseField
	public Boolean isFreeTier;
	@DatabaseField
	public Boolean commentsEnabled;
	@DatabaseField
	public Long createdAt;
	@DatabaseField
	public Long updatedAt;

	public String bodyHtml;
	public ArrayList<String> bundleUniqueNames;

	public Video() {
	}

	public void setBundleUniqueNames(DatabaseHelper dbHelper) throws SQLException {
		// Rebuilt on each call, so names are not duplicated.
		bundleUniqueNames = new ArrayList<>();
		Dao<VideosInBundle, Integer> linkDao = dbHelper.getDao(VideosInBundle.class);
		Dao<ChannelBundle, Integer> bundleDao = dbHelper.getDao(ChannelBundle.class);
		for (VideosInBundle link : linkDao.queryForEq("video_id", id)) {
			if (link.channelBundle != null) {
				// Only the bundle id is on the link, so the bundle is loaded to read its unique
				// name; links to missing bundles add nothing.
				ChannelBundle bundle = bundleDao.queryForId(link.channelBundle.getId());
				if (bundle != null) {
					bundleUniqueNames.add(bundle.getUniqueName());
				}
			}
		}
	}

	public static List<Video> getVideosForArtist(Dao<Video, Integer> videoDao, Integer artistId) throws SQLException {
		return videoDao.queryForEq("artistId", artistId);
	}

	public static String getAllColumnNamesAsString(String prefix) {
		StringBuilder sb = new StringBuilder();
		for (String column : COLUMNS) {
			// The separator goes before every column but the first.
			if (sb.length() > 0) {
				sb.append(", ");
			}
			// With prefix "v." the result is "v.id, v.artistId, ..., v.updatedAt", covering all
			// eleven columns.
			sb.append(prefix).append(column);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "Video{id=" + id + ", title='" + title + "'}";
	}
}
