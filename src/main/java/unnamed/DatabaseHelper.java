/*
 * Opens the app's SQLite database through ORMLite and keeps its schema in step with the model
 * classes listed in TABLES. Creation makes each listed table if it is missing. An upgrade from any
 * older version drops every listed table and creates them again, so all stored rows are lost. Daos
 * for the model classes are handed out by class.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.supapass.kit.database.model.Album;
import com.supapass.kit.database.model.AlbumsInCategory;
import com.supapass.kit.database.model.Artist;
import com.supapass.kit.database.model.Category;
import com.supapass.kit.database.model.ChannelBundle;
import com.supapass.kit.database.model.FreeTrack;
import com.supapass.kit.database.model.Playlist;
import com.supapass.kit.database.model.Track;
import com.supapass.kit.database.model.TracksInBundle;
import com.supapass.kit.database.model.Video;
import com.supapass.kit.database.model.VideoCollection;
import com.supapass.kit.database.model.VideoCollectionsInCategory;
import com.supapass.kit.database.model.VideosInBundle;
import com.supapass.kit.database.model.VideosInCollection;

import java.sql.SQLException;

/**
 * The app's SQLite db: the synced library and the user's playlists.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	public static final String DATABASE_NAME = "supapass.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, and that wipes every table in
	 * TABLES.
	 */
	public static final int DATABASE_VERSION = 23;

	/**
	 * A model class gets a table only if it is listed here. This order is used both for creating
	 * and for dropping tables.
	 */
	static final Class<?>[] TABLES = {Artist.class, Album.class, Track.class, Video.class, VideoCollection.class,
			VideosInCollection.class, Category.class, AlbumsInCategory.class, VideoCollectionsInCategory.class,
			ChannelBundle.class, TracksInBundle.class, VideosInBundle.class, Playlist.class, FreeTrack.class};

	private static final Logger logger = new Logger("DatabaseHelper");

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTableIfNotExists(connectionSource, table);
			}
		} catch (SQLException e) {
			logger.error("onCreate()", "could not create tables", e);
			// The error is rethrown unchecked because onCreate cannot throw SQLException, so
			// opening the db fails instead of going on with missing tables.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The db holds only what the next sync brings back, so an older schema is dropped and made anew.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				// The true flag ignores errors, so a table that does not exist yet does not stop
				// the upgrade.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			logger.error("onUpgrade()", "could not drop tables", e);
			throw new RuntimeException(e);
		}
		// Rebuilding reuses onCreate, so the new schema comes from the same TABLES list.
		onCreate(database, connectionSource);
	}

	public <D extends Dao<T, ?>, T> D getDaoForClass(Class<T> clazz) throws SQLException {
		return getDao(clazz);
	}
}
