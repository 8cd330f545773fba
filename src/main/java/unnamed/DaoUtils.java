/*
 * Deletes every row of a table whose column equals the given value, and returns how many rows were
 * removed.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

/**
 * Small dao operations used by the sync.
 */
public final class DaoUtils {
	private DaoUtils() {
	}

	public static <T> int deleteWhere(Dao<T, ?> dao, String column, Object value) throws SQLException {
		DeleteBuilder<T, ?> deleteBuilder = dao.deleteBuilder();
		deleteBuilder.where().eq(column, value);
		return deleteBuilder.delete();
	}
}
