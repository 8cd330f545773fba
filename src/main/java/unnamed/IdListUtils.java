package unnamed;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list answer from the API whose rows' ids the sync compares with the db.
 */
public abstract class IdListUtils<T, ID> {
	public abstract List<T> getList();

	public List<ID> getListOfIds(Dao<T, ID> dao) {
		return getListOfIds(dao, getList());
	}

	public static <T, ID> List<ID> getListOfIds(Dao<T, ID> dao, List<T> list) {
		if (list == null) {
			return null;
		}
		List<ID> ids = new ArrayList<>();
		try {
			for (T item : list) {
				ids.add(dao.extractId(item));
			}
		} catch (SQLException e) {
			// The entities' ids are plain fields, which extractId only reads
			throw new IllegalStateException(e);
		}
		return ids;
	}
}
