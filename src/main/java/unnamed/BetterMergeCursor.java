package unnamed;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MergeCursor;
import android.provider.BaseColumns;

import java.util.logging.Level;

/**
 * Merges the children's cursors and handles _id specially: getColumnIndexOrThrow("_id") returns
 * the sentinel -1, and getLong(-1) reads the current child's real id column plus that child's
 * rowOffset.
 */
public class BetterMergeCursor extends MergeCursor {

  private static final DebugLogger LOG = new DebugLogger(Level.FINE, BetterMergeCursor.class.getSimpleName());

  private final DebugLogger logger = new DebugLogger(Level.FINE, this);

  private boolean observing = true;

  private final MergeCursorManager.ChildCursorInfoList childCursorInfos;

  public BetterMergeCursor(MergeCursorManager mergeCursorManager, MergeCursorManager.ChildCursorInfoList childCursorInfos) {
    super(childCursorInfos.getCursors());
    if (logger.isDebugEnabled()) {
      new StringBuilder("Creating new BetterMergeCursor from MergeCursorManager '").append(mergeCursorManager).append("'");
    }
    // disables observer registration on this cursor
    observing = false;
    this.childCursorInfos = childCursorInfos;
    // The list is locked only after super() has already taken its cursors.
    childCursorInfos.makeImmutable();
  }


  public final int getChildCount() {
    return childCursorInfos.size();
  }

// ========================================================
// METHODS RELATED TO ChildCursorInfos
// ========================================================

  private MergeCursorManager.ChildCursorInfoList getChildCursorInfos() {
    return childCursorInfos;
  }


  /**
   * Walks the children in list order, adding up their row counts, and returns the first child
   * whose running total is greater than position. With counts 3 and 5, position 4 maps to the
   * second child because 3 <= 4 < 8. Children with a null cursor add no rows. A position at or
   * past the total returns null. A position of -1 returns the first child that has a cursor.
   */
  final ChildCursorInfo findChildCursorInfo(int position) {
    ChildCursorInfo childCursorInfo = null;
    int numRowsCumulative = 0;
    for (ChildCursorInfo candidateInfo : getChildCursorInfos()) {
      if (candidateInfo.getCursor() == null) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("ChildCursorInfo for loaderId " + candidateInfo.loaderId + " has null cursor", new Throwable());
        }
        // skip to the next child cursor
        continue;
      }
      numRowsCumulative += candidateInfo.getCursor().getCount();
      if (position < numRowsCumulative) {
        // found it!
        childCursorInfo = candidateInfo;
        break;
      }
    }
    if (childCursorInfo == null && LOG.isWarnEnabled()) {
      LOG.warn("did not find childCursor for requested pos " + position + " in " +
          getChildCursorInfos().size() + " childcursors, numRowsCumulative: " + numRowsCumulative +
          ", merged count: " + getCount(), new Throwable());
    }
    return childCursorInfo;
  }

  /**
   * Can return null, for example when the merged cursor is past its last row.
   */
  final ChildCursorInfo getCurrentChildCursorInfo() {
    return findChildCursorInfo(getPosition());
  }

  @Override
  public int getColumnIndexOrThrow(String columnName) {
    // Asking for "_id" always gets -1, never a real index. Callers must pass that -1 to getLong(),
    // which resolves the current child's id column.
    if (BaseColumns._ID.equals(columnName)) {
      // we want the TRUE child _id value, and if our mergeCursor is configured
      // to have a child loader with a different _id column alias, then we need
      // to return that column index instead.
      ChildCursorInfo childCursorInfo = getCurrentChildCursorInfo();
      // The index is cached per child, because children may map _id to different columns.
      if (childCursorInfo != null && childCursorInfo.idColumnIndex == null) {
        // returning -1 if the named column does not exist apparently causes an exception, instead of
        // simply returning -1
        int idColumnIndex = childCursorInfo.getCursor().getColumnIndexOrThrow(columnName);
        if (idColumnIndex >= 0) {
          // we only cache non-negative values
          childCursorInfo.idColumnIndex = idColumnIndex;
        }
        if (LOG.isDebugEnabled()) {
          new StringBuilder("called for '_id', childCursorInfos.idColumnIndex was not set, set it to ")
              .append(idColumnIndex).append(".");
        }
      }
      // The index that was just resolved is cached but not returned.
      return -1;
    } else {
      return super.getColumnIndexOrThrow(columnName);
    }
  }

  @Override
  public long getLong(final int columnIndex) {
    // -1 is the sentinel from getColumnIndexOrThrow("_id").
    if (columnIndex == -1) {
      // can only mean we asked to get the row _id, so return the current row id, offsetting by the childCursor's
      // rowOffset, and handling the case where the child loader uses some other column name as its _id field
      ChildCursorInfo childCursorInfo = getCurrentChildCursorInfo();
      if (childCursorInfo.idColumnIndex == null) {
        if (LOG.isDebugEnabled()) {
          new StringBuilder("getLong() called with -1 but childCursorInfos for loader ").append(childCursorInfo.loaderId)
              .append(" has null idColumnIndex, calling getColumnIndexOrThrow('_id')...");
        }
        // try calling getColumnIndexOrThrow to resolve the "_id" columns automatically
        int idColumnIndex = childCursorInfo.getCursor().getColumnIndexOrThrow(BaseColumns._ID);
        if (idColumnIndex >= 0) {
          // we only cache non-negative values
          childCursorInfo.idColumnIndex = idColumnIndex;
        }
      }
      if (childCursorInfo.idColumnIndex != null) {
        // MergeCursor reads from the current child, so the child's own column index is used here.
        // For example, a child id of 7 with rowOffset 1000 returns 1007.
        return super.getLong(childCursorInfo.idColumnIndex) + childCursorInfo.rowOffset;
      } else {
        if (LOG.isWarnEnabled()) {
          LOG.warn("getLong() called with -1 but childCursorInfos for loader " + childCursorInfo.loaderId +
              " has null idColumnIndex");
        }
        // Same -1 as the sentinel; callers cannot tell it apart from a real id of -1.
        return -1;
      }
    } else {
      return super.getLong(columnIndex);
    }
  }


  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    // observers are only passed through while observing is enabled and the cursor is open
    if (observing && !isClosed()) {
      if (LOG.isDebugEnabled()) {
        new StringBuilder("bmc '").append(this).append("' registering ContentObserver: ").append(observer);
      }
      super.registerDataSetObserver(observer);
    }
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    // Mirrors the check in registration, but without the isClosed() test.
    if (observing) {
      super.unregisterDataSetObserver(observer);
    }
  }

  @Override
  public void registerContentObserver(ContentObserver observer) {
    // observers are only passed through while observing is enabled and the cursor is open
    if (observing && !isClosed()) {
      if (LOG.isDebugEnabled()) {
        new StringBuilder("bmc '").append(this).append("' registering ContentObserver: ").append(observer);
      }
      super.registerContentObserver(observer);
    }
  }

  @Override
  public void unregisterContentObserver(ContentObserver observer) {
    if (observing) {
      if (LOG.isDebugEnabled()) {
        new StringBuilder("bmc '").append(this).append("' unregistering ContentObserver: ").append(observer);
      }
      super.unregisterContentObserver(observer);
    }
  }


  /**
   * Inner class that tracks each child cursor and loader-specific meta data about it
   */
  public static class ChildCursorInfo implements Cloneable {
    int loaderId;

    int index;

    /** offset added to this child's _id values in the merged cursor */
    int rowOffset;

    boolean inflight = false;

    /** cached index of this child's _id column */
    Integer idColumnIndex;

    private Cursor cursor;

    /**
     * Guards only setCursor(); the other fields stay writable after makeImmutable().
     */
    private boolean immutable = false;

    @Override
    public Object clone() throws CloneNotSupportedException {
      return copy();
    }

    public final int getLoaderId() {
      return loaderId;
    }

    public final void setInflight(boolean inflight) {
      this.inflight = inflight;
    }

    /**
     * Once the info is immutable the call is ignored, apart from a warning.
     */
    public final void setCursor(Cursor cursor) {
      if (!this.immutable) {
        this.cursor = cursor;
      } else {
        if (LOG.isWarnEnabled()) {
          LOG.warn("ChildCursorInfo.setCursor()", "called when mImmutable is: " + this.immutable, new Throwable());
        }
      }
    }

    public final Cursor getCursor() {
      return cursor;
    }

    public final void makeImmutable() {
      this.immutable = true;
    }

    protected void copyTo(ChildCursorInfo other) {
      other.cursor = this.cursor;
      other.rowOffset = this.rowOffset;
      other.loaderId = this.loaderId;
      other.index = this.index;
      other.inflight = this.inflight;
      other.idColumnIndex = this.idColumnIndex;
      // The lock is copied too, so a copy of a locked info cannot take a new cursor either.
      other.immutable = this.immutable;
    }

    public ChildCursorInfo copy() {
      ChildCursorInfo result = new ChildCursorInfo();
      copyTo(result);
      return result;
    }

  }


}
