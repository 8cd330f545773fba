/*
 * Adapts OrmLite cursor rows for list views and reads typed column values by name through a
 * per-adapter column index cache. getColumnIndex2 reads an int from the adapter's current cursor
 * at its present row. ColumnIndexCache resolves a column name to an index, keeps only non-negative
 * results, and turns a missing column or an SQL NULL into a null return instead of an exception.
 * bindView and newView only check their arguments, and newView returns null.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OrmLiteCursorAdapter;

import java.util.HashMap;
import java.util.logging.Level;

public class BaseOrmLiteCursorAdapter<T> extends OrmLiteCursorAdapter<T, View> {
  private final Logger logger = new Logger(Level.FINE, this);
  /**
   * One cache per adapter, used by every getColumnIndex2 call whatever cursor is current at the
   * time.
   */
  private final ColumnIndexCache columnIndexCache = new ColumnIndexCache();

    public BaseOrmLiteCursorAdapter(Context context) {
        super(context);
      Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public final ColumnIndexCache getColumnIndexCache() {
        return this.columnIndexCache;
    }

    /**
     * Reads the int in columnName at the current cursor's present row, or null when the column is
     * missing or holds NULL. Throws when no cursor is set, because the cursor is checked for null
     * before the lookup.
     */
    public final Integer getColumnIndex2(String columnName) {
      Intrinsics.checkParameterIsNotNull(columnName, "columnName");
      ColumnIndexCache columnIndexCache = this.columnIndexCache;
      Cursor cursor = this.getCursor();
      Intrinsics.checkExpressionValueIsNotNull(cursor, "cursor");
        return columnIndexCache.getIntFromColumn(cursor, columnName);
    }

    @Override
    public void bindView(View view, Context context, T t) {
      Intrinsics.checkParameterIsNotNull(view, "itemView");
      Intrinsics.checkParameterIsNotNull(context, "context");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      Intrinsics.checkParameterIsNotNull(cursor, "cursor");
      Intrinsics.checkParameterIsNotNull(parent, "parent");
        return null;
    }

    /**
     * Cache keyed by column name alone, so an index found with one cursor is returned for any
     * later cursor passed in under the same name. Each getter returns null rather than throwing
     * when the column is missing.
     */
    public static final class ColumnIndexCache {
        private final Logger logger = new Logger(Level.FINE, this);
        private final HashMap<String, Integer> columnIndices = new HashMap<>();

        /**
         * Returns the cached index if present. Otherwise it asks the cursor, caches the result
         * only when it is zero or more, and returns it, so a missing column (negative index) is
         * asked for again, and warned about, on every call.
         */
        private final int lookupColumnIndex(Cursor cursor, String columnName) {
            int columnIndex;
            if(!columnIndices.containsKey(columnName)) {
                try {
                    columnIndex = cursor.getColumnIndex(columnName);
                } catch (Exception e) {
                    if (logger.isWarnEnabled()) {
                        logger.log("getColumnIndex()",
                                "cursor.getColumnIndex('" + columnName + "') threw ", e);
                    }

                    // Rethrows after logging, so a cursor failure still reaches the caller and
                    // nothing is cached.
                    throw e;
                }

                if (columnIndex >= 0) {
                    (columnIndices).put(columnName, columnIndex);
                } else {
                    if (logger.isWarnEnabled()) {
                        logger.log("getColumnIndex()",
                                "cursor.getColumnIndex('" + columnName + "') returned: " + columnIndex,
                                new Throwable());
                    }
                }

                return columnIndex;
            } else {
                Object cachedIndex = columnIndices.get(columnName);
                // Only non-negative ints are ever stored, so a cached value is never null here.
                if(cachedIndex == null) {
                    Intrinsics.throwNpe();
                }

                return ((Number) cachedIndex).intValue();
            }
        }

        public final Integer getIntFromColumn(Cursor cursor, String columnName) {
            Intrinsics.checkParameterIsNotNull(cursor, "cursor");
            Intrinsics.checkParameterIsNotNull(columnName, "columnName");
            int columnIndex = lookupColumnIndex(cursor, columnName);
            // The index is tested before isNull because a negative index is out of range for the
            // cursor.
            if(columnIndex < 0 || cursor.isNull(columnIndex)) {
              return null;
            } else {
                return Integer.valueOf(cursor.getInt(columnIndex));
            }
        }

        public final String getStringFromColumn(Cursor cursor, String columnName) {
          Intrinsics.checkParameterIsNotNull(cursor, "cursor");
          Intrinsics.checkParameterIsNotNull(columnName, "columnName");
            int columnIndex = lookupColumnIndex(cursor, columnName);
            if(columnIndex >= 0) {
                return cursor.getString(columnIndex);
            } else {
                // A missing column is logged here as well as inside lookupColumnIndex, so each
                // miss gives two warnings.
                if (logger.isWarnEnabled()) {
                    logger.log("getStringFromColumnName()",
                            "getColumnIndex(columnName '" + columnName + "') returned: " + columnIndex,
                            new Throwable());
                }

                return null;
            }
        }

        public final Long getLongFromColumn(Cursor cursor, String columnName) {
          Intrinsics.checkParameterIsNotNull(cursor, "cursor");
          Intrinsics.checkParameterIsNotNull(columnName, "columnName");
            int columnIndex = lookupColumnIndex(cursor, columnName);
            return columnIndex < 0 || cursor.isNull(columnIndex) ? null : Long.valueOf(cursor.getLong(columnIndex));
        }

        public final Boolean getBooleanFromColumn(Cursor cursor, String columnName) {
          Intrinsics.checkParameterIsNotNull(cursor, "cursor");
          Intrinsics.checkParameterIsNotNull(columnName, "columnName");
          int columnIndex = lookupColumnIndex(cursor, columnName);
          if(columnIndex < 0 || cursor.isNull(columnIndex)) {
            return null;
          } else {
            // Only a stored 1 reads as true; 0, 2 or -1 all read as false.
            return Boolean.valueOf(cursor.getInt(columnIndex) == 1);
          }
        }
    }
}
