package com.supapass.kit.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.Component;

/**
 * A track the user may download for free, with what its row shows.
 */
@DatabaseTable
public class FreeTrack extends Component<Integer> {
	@DatabaseField(id = true)
	public Integer id;
	@DatabaseField
	public String trackName;
	@DatabaseField
	public String artistName;
	@DatabaseField
	public String albumImageURLString;

	public FreeTrack() {
	}
}
