/*
 * Base for db model classes. It reaches ORMLite daos through the DatabaseHelper and lets an entity
 * read its own id from a dao.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * Base of the db model classes.
 */
public abstract class Component<ID> {

	@SuppressWarnings("unchecked")
	public ID getId(Dao<?, ?> dao) throws SQLException {
		// The unchecked cast means the dao passed in must be the dao for this entity's class.
		return ((Dao<Object, ID>) dao).extractId(this);
	}

	public static <T, ID> Dao<T, ID> getDao(DatabaseHelper dbHelper, Class<T> clazz) throws SQLException {
		return dbHelper.getDao(clazz);
	}

	public static <T> List<T> getAll(DatabaseHelper dbHelper, Class<T> clazz) throws SQLException {
		// Loads every row of the class's table into one list at once.
		return dbHelper.<Dao<T, ?>, T>getDao(clazz).queryForAll();
	}
}
