/*
 * Merge manager whose children are OrmLiteChildCursorInfo entries holding their loader's query,
 * and whose merges are OrmLiteMergeCursor instances as read by MergeOrmLiteCursorAdapter.
 */
package unnamed;

import android.database.Cursor;

import android.support.v4.content.Loader;

import com.j256.ormlite.android.apptools.support.OrmLiteCursorLoader;

abstract public class OrmLiteMergeCursorManager extends MergeCursorManager {
  @Override protected final BetterMergeCursor.ChildCursorInfo onCreateChildCursorInfo(Loader<Cursor> cursorLoader) {
    // Each loader passed to setChildCursorInflight must be an OrmLiteCursorLoader. Its query is
    // captured only when the entry is created.
    return new OrmLiteMergeCursor.OrmLiteChildCursorInfo(((OrmLiteCursorLoader) cursorLoader).getQuery());
  }

  @Override protected final BetterMergeCursor createNewMergeCursor(MergeCursorManager orMergeManager,
      ChildCursorInfoList childCursorInfoList) {
    return new OrmLiteMergeCursor(orMergeManager, childCursorInfoList);
  }
}
