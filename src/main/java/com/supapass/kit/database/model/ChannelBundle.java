/*
 * Keeps a channel's bundle row, with package-private fields read through getters. The id comes
 * from the API rather than the db, and the access type is stored by constant name. getDao is
 * reachable both statically and through the Companion instance.
 */
package com.supapass.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import unnamed.AccessType;
import unnamed.Component;
import unnamed.DatabaseHelper;

/**
 * A channel's bundle of tracks and videos, as synced from the API's bundles and plans.
 */
@DatabaseTable
public class ChannelBundle extends Component<Integer> {
	/**
	 * A single shared instance, so callers can write ChannelBundle.Companion.getDao(helper) to get
	 * the same dao as the static method.
	 */
	public static final Companion Companion = new Companion();

	@DatabaseField(id = true)
	Integer id;
	@DatabaseField
	Integer artistId;
	@DatabaseField
	String uniqueName;
	@DatabaseField
	String title;
	@DatabaseField
	String description;
	@DatabaseField
	String status;
	/**
	 * ENUM_STRING stores the constant's name, so reordering AccessType keeps rows valid but
	 * renaming a constant does not.
	 */
	@DatabaseField(dataType = DataType.ENUM_STRING)
	AccessType accessTypeCode;

	public ChannelBundle() {
	}

	public ChannelBundle(Integer id, Integer artistId, String uniqueName, String title, String description, String status, AccessType accessTypeCode) {
		this.id = id;
		this.artistId = artistId;
		this.uniqueName = uniqueName;
		this.title = title;
		this.description = description;
		this.status = status;
		this.accessTypeCode = accessTypeCode;
	}

	/**
	 * Track.setBundleUniqueNames reads this from a link's channelBundle to load the full row.
	 */
	public Integer getId() {
		return id;
	}

	public Integer getArtistId() {
		return artistId;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getStatus() {
		return status;
	}

	public AccessType getAccessTypeCode() {
		return accessTypeCode;
	}

	public static Dao<ChannelBundle, Integer> getDao(DatabaseHelper dbHelper) throws SQLException {
		return dbHelper.getDao(ChannelBundle.class);
	}

	public static List<ChannelBundle> getBundlesForArtist(Dao<ChannelBundle, Integer> dao, Integer artistId) throws SQLException {
		// Matches the artistId column; an artist with no bundles gives an empty list.
		return dao.queryForEq("artistId", artistId);
	}

	public static final class Companion {
		public Dao<ChannelBundle, Integer> getDao(DatabaseHelper dbHelper) throws SQLException {
			return ChannelBundle.getDao(dbHelper);
		}
	}

	@Override
	public String toString() {
		return "ChannelBundle{id=" + id + ", uniqueName='" + uniqueName + "'}";
	}
}
