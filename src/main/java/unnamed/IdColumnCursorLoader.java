package unnamed;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

/**
 * Extension of OrmLiteCursorLoader that handles id columns whose names don't match the expected "_id" name.
 * When binding cursors to an adapter, a column named "_id" is always expected to exist, so this loader
 * wraps its result so that "_id" lookups resolve to the dao's actual id column.
 */
public class IdColumnCursorLoader<T> extends DaoCursorLoader<T> {

  private final DebugLogger LOG = new DebugLogger(this);

  /**
   * Holds the dao's id column name, despite the field name.
   */
  private String tableName;
  /**
   * A separate flag makes the lookup run at most once, even if it resolves to null.
   */
  boolean tableNameResolved = false;

  public IdColumnCursorLoader(Context context, DatabaseHelperProvider dbHelperWrapper, Bundle queryArgs) {
    super(context, dbHelperWrapper, queryArgs);

  }

  public IdColumnCursorLoader(Context context, Dao dao, final PreparedQuery query) {
    super(context, dao, query);

    if (dao != null) {
      // if we have a valid dao at construction time, then we can init the id column name up-front
      initIdColumnName();
    }
  }


  private void initIdColumnName() {
    // Before a dao is available, nothing is resolved and the name stays null. Resolution is
    // retried on the next call.
    if (!tableNameResolved && dao != null) {
      tableName = getIdColumnName(dao);
      tableNameResolved = true;
    }
  }

  private String getResolvedIdColumnName() {
    if (!tableNameResolved) {
      initIdColumnName();
    }

    return tableName;
  }


  private static final String getIdColumnName(final Dao<?, ?> dao) {
    // Any Dao that is not a BaseDaoImpl throws ClassCastException here.
    return ((BaseDaoImpl) dao).getTableInfo().getIdField().getColumnName();
  }

  /**
   * used to wrap a cursor in an {@link IdAliasCursor} that replaces the _id column with the name of whatever
   * your dao's mapped Id schema is
   *
   * @param dao {@link Dao} object that has already been created.
   * @param cursor a fully loaded cursor object
   * @return the original cursor unwrapped if the id column is already {@code "_id"}, else, a wrapped cursor that responds to "_id" lookups by column name
   */
  public static final Cursor wrapIdCol(final Dao<?, ?> dao, final Cursor cursor) {
    final String tableName = getIdColumnName(dao);
    if (tableName.equals(BaseColumns._ID)) {
      // no need to wrap when any schema uses the standard _id column
      return cursor;
    } else {
      // wrap the cursor so that consuming adapters will be able to find data in the _id column
      return new IdAliasCursor(tableName, cursor);
    }
  }

  /**
   * Because Cursor adapters will ALWAYS use the "_id" column, we test the id column name and if it doesn't match
   * "_id", we wrap the result in the IdAliasCursor to ensure the appropriate column mapping for the _id column.
   */
  @Override
  public Cursor loadInBackground() {
    final String tableName = getResolvedIdColumnName();
    // A null name, meaning no dao yet, or a column already named "_id", returns the cursor
    // unwrapped.
    if (tableName != null && !tableName.equals(BaseColumns._ID)) {
      Cursor cursor = super.loadInBackground();
      return new IdColumnCursorLoader.IdAliasCursor(tableName, cursor);
    } else {
      return super.loadInBackground();
    }
  }

  @Override
  protected void onStartLoading() {
    // The dao is resolved first so that loading and id-column lookup have a dao to work with.
    obtainDao();
    try {
      super.onStartLoading();
    } catch (IllegalStateException isx) {
      if (LOG.isWarnEnabled())
        LOG.warn("onStartLoading() threw IllegalStateException", isx);
    }
  }

  /**
   * A cursorWrapper that forces a child cursor to systematically replace any lookups for BaseColumns._ID
   * with a specific column name.
   */
  public static final class IdAliasCursor extends CursorWrapper {

    private final String idColumnName;

    public IdAliasCursor(String idColumnName, final Cursor cursor) {
      super(cursor);
      this.idColumnName = idColumnName;
    }

    @Override
    public final int getColumnIndexOrThrow(final String columnName) {
      // _id requests are redirected to the real id column, otherwise pass through normally
      return super.getColumnIndexOrThrow(BaseColumns._ID.equals(columnName) ? idColumnName : columnName);
    }


    @Override
    public final void registerContentObserver(ContentObserver observer) {
      // only register observers while the cursor is open
      if (!isClosed()) {
        super.registerContentObserver(observer);
      }
    }

    @Override
    public final String toString() {
      return super.toString() + "; wrapping: " + getWrappedCursor().toString();
    }
  }
}
