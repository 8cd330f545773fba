/*
 * Cursor adapter over a merge cursor whose rows come from several child queries. Each row is
 * mapped with the PreparedQuery of the child it belongs to, and raw-select children go to
 * rawCursorToObject with that child's loader id. The view type of a position is chosen from its
 * child's loader id. changeCursor accepts only a null query, since the queries live on the
 * children.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;

public abstract class MergeOrmLiteCursorAdapter extends BaseOrmLiteCursorAdapter<Object> {
  private final Logger logger =
      new Logger("SupaPassPlayerSupportFragment(" + this.getClass().getSimpleName() + ")");

  public MergeOrmLiteCursorAdapter(Context context) {
    super(context);
  }

  @Override
  protected Object cursorToObject(Cursor cursor) throws SQLException {
    // Requires the adapter's cursor to be an OrmLiteMergeCursor; any other cursor throws
    // ClassCastException.
    final OrmLiteMergeCursor mergeCursor = (OrmLiteMergeCursor) cursor;
    final PreparedQuery<?> query = getPreparedQuery(mergeCursor);
    if(query.getType() == StatementBuilder.StatementType.SELECT_RAW) {
      // Passes the loader id of the child holding the current row, which is what the itemViewType
      // parameter receives.
      return rawCursorToObject(mergeCursor, mergeCursor.getCurrentChildCursorInfo().loaderId);
    } else {
      // Maps the current row through the child's query with no object cache.
      return query.mapRow(new AndroidDatabaseResults(cursor,
          /*no cache*/null, true));
    }
  }

  protected Object rawCursorToObject(OrmLiteMergeCursor mergeCursor, int itemViewType)
      throws SQLException {
    // The default throws, so any adapter whose children use raw queries must override this.
    throw new SQLException(
        "rawCursorToObject(mergeCursor, itemViewType) not implemented.");
  }

  protected abstract int getItemViewTypeForChild(int loaderId);

  /**
   * Returns -1 when there is no cursor or no child covers the position; otherwise the subclass
   * maps the child's loader id to a type.
   */
  @Override public final int getItemViewType(int position) {
    final BetterMergeCursor mergeCursor = (BetterMergeCursor) getCursor();
    if(mergeCursor != null) {
      final BetterMergeCursor.ChildCursorInfo childCursorInfo =
          mergeCursor.findChildCursorInfo(position);
      if(childCursorInfo != null) {
        return getItemViewTypeForChild(childCursorInfo.getLoaderId());
      } else {
        return -1;
      }
    } else {
      if(logger.isWarnEnabled()) {
        logger.log("getItemViewType()", "getCursor() returned null.", new Throwable());
      }
      return -1;
    }
  }

  @Override public long getItemId(int position) {
    BetterMergeCursor mergeCursor = (BetterMergeCursor) getCursor();
    if(mergeCursor != null) {
      // Moves the shared cursor to position as a side effect. Returns 0 when the move fails or no
      // cursor is set, and throws if the row has no _id column.
      boolean result = mergeCursor.moveToPosition(position);
      if(result) {
        return mergeCursor.getLong(mergeCursor.getColumnIndexOrThrow("_id"));
      } else {
        return 0;
      }
    } else {
      return 0;
    }
  }

  @Override
  public final void changeCursor(Cursor cursor, PreparedQuery<Object> query) {
    if(query != null) {
      throw new UnsupportedOperationException(
          "changeCursor(Cursor, PreparedQuery) cannot be called on MergeOrmLiteCursorAdapter"
          + " because the MergeCursor can be composed of multiple child Cursors each with their own PreparedQuery. Call "
          + "changeMergeCursor() with the updated MergeCursor.");
    }

    // only a null query is accepted
    super.changeCursor(cursor, null);
  }

  @Override public int getViewTypeCount() {
    // One view type per child, and at least one, which a list asks for before a cursor is set.
    final BetterMergeCursor mergeCursor = (BetterMergeCursor) getCursor();
    // With three children this gives 3; with zero children it still gives 1.
    return mergeCursor != null ? Math.max(1, mergeCursor.getChildCount()) : 1;
  }

  private static PreparedQuery<?> getPreparedQuery(OrmLiteMergeCursor mergeCursor) {
    return mergeCursor.getPreparedQuery();
  }
}
