package com.supapass.kit.database.model;

import android.content.Context;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.config.model.Tab;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import unnamed.Component;
import unnamed.DatabaseHelper;

/**
 * A channel: an artist as the API sends it and as the db keeps it.
 */
@DatabaseTable
public class Artist extends Component<Integer> {
	@DatabaseField(id = true)
	public Integer id;
	@DatabaseField
	public String name;
	@DatabaseField
	public String cleanName;
	@DatabaseField
	public String imageURLString;
	@DatabaseField
	public String backgroundImageURLString;
	@DatabaseField
	public String themeColorHEXCode;
	@DatabaseField
	public String information;
	@DatabaseField
	public String eulaUrl;
	@DatabaseField
	public String promoVideoUrl;
	@DatabaseField
	public String promoVideoCoverImageUrl;
	@DatabaseField
	public String welcomeVideoURLString;
	@DatabaseField
	public String streamingDescription;
	@DatabaseField
	public String vipDescription;
	@DatabaseField
	public String premiumDescription;
	@DatabaseField
	public boolean hasStreamEnabled;
	@DatabaseField
	public Boolean hasVideos;
	@DatabaseField
	public Boolean hasVideoCollections;
	/** A VIP feed and social posts, as the API tells; they give the default tabs VIP and Social. */
	@DatabaseField
	public Boolean hasVip;
	@DatabaseField
	public Boolean hasBuzz;
	@DatabaseField
	public Boolean hasAudioCategories;
	@DatabaseField
	public Boolean hasVideoCategories;
	@DatabaseField
	public Boolean hasPurchaseableBundles;
	/** The channel's tab configuration; null gives the default tabs. */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public ArrayList<Tab> tabs;

	@ForeignCollectionField(eager = false)
	public transient ForeignCollection<Album> albums;

	public Artist() {
	}

	/**
	 * Called on an artist parsed from the API: a theme colour sent without its '#' is given one,
	 * as Color.parseColor needs it.
	 */
	public void onReceivedFromApi() {
		if (themeColorHEXCode != null && themeColorHEXCode.length() > 0 && !themeColorHEXCode.startsWith("#")) {
			themeColorHEXCode = "#" + themeColorHEXCode;
		}
	}

	public String getJSONString() {
		return new Gson().toJson(this);
	}

	public static Artist createFromJSON(String json) {
		return new Gson().fromJson(json, Artist.class);
	}

	public static Dao<Artist, Integer> getDao(DatabaseHelper dbHelper) throws SQLException {
		return dbHelper.getDao(Artist.class);
	}

	public static List<Artist> getAll(DatabaseHelper dbHelper) throws SQLException {
		return getDao(dbHelper).queryForAll();
	}

	public static Artist getArtistById(DatabaseHelper dbHelper, Integer id) throws SQLException {
		return getDao(dbHelper).queryForId(id);
	}

	public static Observable<Artist> getArtistByIdRx(Context context, int id) {
		return Observable.fromCallable(() -> getArtistById(((SupaPassPlayerApplication) context.getApplicationContext()).getDatabaseHelper(), id));
	}

	@Override
	public String toString() {
		return "Artist{id=" + id + ", name='" + name + "'}";
	}
}
