package unnamed;

import java.sql.SQLException;

/**
 * Reads an id out of a row, using its dao.
 */
public interface IdExtractor<T, D, R> {
	R extract(T row, D dao) throws SQLException;
}
