/*
 * Collects the cursors from several loaders and, once all have reported, hands a single merged
 * cursor to onMergeCursorCreated. Each loader id is registered with addLoaderId.
 * setChildCursorInflight must then run before that loader's results arrive, so that a pending
 * entry exists and is flagged in flight. onChildCursorLoadFinished stores the new cursor, closes
 * any cursor it replaces and clears the flag. When the pending list holds one entry per registered
 * id and none is in flight, the list is frozen, wrapped by createNewMergeCursor and dropped, so
 * the next round starts a new list.
 */
package unnamed;

import android.support.v4.content.Loader;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

public abstract class MergeCursorManager {
  public static final Logger traceLogger = new Logger(Level.FINE, "trace.cleanUpMergeCursors");
  private static final Logger classLogger = new Logger(Level.FINE, MergeCursorManager.class.getSimpleName());
  /**
   * Entries for the merge being assembled. It is null before the first setChildCursorInflight, and
   * again after each merge cursor is created or close runs.
   */
  protected ChildCursorInfoList pendingChildCursorInfos;
  private final Logger logger = new Logger(Level.FINE, this);
  /**
   * Once true, every later load result is closed instead of stored.
   */
  boolean closed = false;
  /**
   * Distinct loader ids; their count is how many children a merge needs.
   */
  private final List<Integer> loaderIds = new ArrayList<Integer>();
  /**
   * Guards only the find-or-create step in getOrCreatePendingChildCursorInfo; other methods use
   * the pending list without it.
   */
  private final ReentrantLock lock = new ReentrantLock();

  public abstract void onMergeCursorCreated(BetterMergeCursor mergeCursor);

  public final void addLoaderId(int loaderId) {
    // Duplicate ids are ignored, so one loader never counts twice toward the completion check.
    if(!loaderIds.contains(loaderId)) {
      loaderIds.add(loaderId);
    }
  }

  /**
   * Hook for subclasses to attach loader-specific data; the default entry carries only the fields
   * this class sets after the call.
   */
  protected BetterMergeCursor.ChildCursorInfo onCreateChildCursorInfo(Loader<Cursor> cursorLoaderCalledCallback) {
    return new BetterMergeCursor.ChildCursorInfo();
  }

  protected BetterMergeCursor createNewMergeCursor(MergeCursorManager manager, ChildCursorInfoList childCursorInfos) {
    return new BetterMergeCursor(manager, childCursorInfos);
  }

  /**This call is not synchronized */
  private BetterMergeCursor.ChildCursorInfo doGetOrCreateAndAddPendingChildCursorInfo(Loader<Cursor> cursorLoaderCalledCallback,
      int loaderId, int rowOffset) {
    // Always creates a new entry without searching for one, since the caller does the lookup.
    // Returns null and adds nothing once the list is frozen.
    if(pendingChildCursorInfos == null) {
      pendingChildCursorInfos = new ChildCursorInfoList();
    } else if(pendingChildCursorInfos.mImmutable) {
      if(logger.isWarnEnabled()) {
        logger.log("onLoaderReset()",
            "called when pendingChildCursorInfos.mImmutable is: " + pendingChildCursorInfos.mImmutable,
            new Throwable());
      }

      return null;
    }

    if(logger.isDebugEnabled()) {
      new StringBuilder("called with loaderId '").append(cursorLoaderCalledCallback.getId())
          .append("', pendingChildCursorInfos.size(): ").append(pendingChildCursorInfos.size())
          .append(", calling createChildCursorInfo() and adding to pendingChildCursorInfos current size ")
          .append(pendingChildCursorInfos.size()).append("...");
    }

    final BetterMergeCursor.ChildCursorInfo childCursorInfo =
        onCreateChildCursorInfo(cursorLoaderCalledCallback);
    childCursorInfo.rowOffset = rowOffset;
    childCursorInfo.loaderId = loaderId;
    // index is set to the loader id, so sortByPosition orders children by loader id. Entries for
    // loaders 3, 1 and 2 end up as 1, 2, 3, which is the order getCursors returns.
    childCursorInfo.index = loaderId;
    pendingChildCursorInfos.addChildCursorInfo(childCursorInfo);
    pendingChildCursorInfos.sortByPosition();
    return childCursorInfo;
  }

  /**
   * Returns the pending entry for loaderId if there is one; otherwise, under the lock, it creates
   * the entry (and the pending list if needed). rowOffset applies only to a newly created entry.
   */
  private BetterMergeCursor.ChildCursorInfo getOrCreatePendingChildCursorInfo(Loader<Cursor> cursorLoaderCalledCallback,
      int loaderId, int rowOffset) {
    try {
      lock.lock();
      if(pendingChildCursorInfos != null) {
        if(logger.isDebugEnabled()) {
          new StringBuilder("called with loaderId '").append(loaderId).append("', pendingChildCursorInfos.size(): ")
              .append(pendingChildCursorInfos.size());
        }

        final BetterMergeCursor.ChildCursorInfo existingChildCursorInfoForLoaderId =
            pendingChildCursorInfos.getByLoaderId(loaderId);
        if(existingChildCursorInfoForLoaderId != null) {
          return existingChildCursorInfoForLoaderId;
        }

        if(logger.isDebugEnabled()) {
          new StringBuilder("called with loaderId '").append(loaderId)
              .append("', pendingChildCursorInfos does not contain entry with this loaderId");
        }

        return doGetOrCreateAndAddPendingChildCursorInfo(cursorLoaderCalledCallback, loaderId, rowOffset);
      }

      if(logger.isDebugEnabled()) {
        new StringBuilder("called with loaderId '").append(loaderId).append("', pendingChildCursorInfos is null.");
      }

      return doGetOrCreateAndAddPendingChildCursorInfo(cursorLoaderCalledCallback, loaderId, rowOffset);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Closes and forgets the pending cursor of a reset loader, so the entry count drops below the
   * registered ids and the merge waits for that loader again. Does nothing once the pending list
   * is null, so it never touches cursors already handed to a merge cursor.
   */
  public final void onLoaderReset2(int loaderId) {
    if(pendingChildCursorInfos != null) {
      if(!pendingChildCursorInfos.mImmutable) {
        final BetterMergeCursor.ChildCursorInfo existingChildCursorInfoForLoaderId = pendingChildCursorInfos.getByLoaderId(loaderId);
        if(existingChildCursorInfoForLoaderId != null) {
          final Cursor existingPendingChildCursor = existingChildCursorInfoForLoaderId.getCursor();
          if(existingPendingChildCursor != null) {
            if(traceLogger.isDebugEnabled()) {
              new StringBuilder("mergeCursor not set yet and cursor for loaderId ").append(loaderId)
                  .append(" has been reset, closing the old cursor.");
            }

            existingPendingChildCursor.close();
          }

          existingChildCursorInfoForLoaderId.setCursor(null);
          existingChildCursorInfoForLoaderId.setInflight(false);
          pendingChildCursorInfos.remove(existingChildCursorInfoForLoaderId);
        }
      } else {
        if(logger.isWarnEnabled()) {
          logger.log("onLoaderReset()",
              "called when pendingChildCursorInfos.mImmutable is: " + pendingChildCursorInfos.mImmutable,
              new Throwable());
        }
      }
    }
  }

  /**
   * Must run before the loader's results arrive. It makes sure an entry exists for loaderId, and
   * while that entry is flagged in flight it holds back the merge even when every id has an entry.
   */
  public final void setChildCursorInflight(Loader<Cursor> cursorLoaderCalledCallback, int loaderId, int rowOffset) {
    if(logger.isDebugEnabled()) {
      new StringBuilder("called with loaderId ").append(loaderId)
          .append(", calling getOrCreateAndAddPendingChildCursorInfo() then setting cci inflight... pendingChildCursorInfos: ")
          .append(pendingChildCursorInfos == null ? "null" : (Object) pendingChildCursorInfos.size());
    }

    // mark this child as inflight
    BetterMergeCursor.ChildCursorInfo pendingInfo = getOrCreatePendingChildCursorInfo(cursorLoaderCalledCallback, loaderId, rowOffset);
    pendingInfo.setInflight(true);
  }

  /**
   * Ignores a null cursor, and closes the cursor if the manager is closed. Results are also
   * ignored when no merge is pending, when the list is frozen, or when loaderId has no entry.
   */
  public final void onChildCursorLoadFinished(Loader<Cursor> cursorLoader, Cursor newChildCursor) {
    if(newChildCursor == null) {
      if(logger.isWarnEnabled()) {
        logger.log("onChildCursorLoadFinished()", "called with null newChildCursor", new Throwable());
      }

      return;
    }

    if(closed) {
      try {
        newChildCursor.close();
      } catch(Throwable e) {
        if(logger.isWarnEnabled()) {
          logger.log("onChildCursorLoadFinished()", "called when mClosed is true, error closing newChildCursor", e);
        }
      }

      return;
    }

    // Results arriving with no pending list are not stored anywhere.
    if(pendingChildCursorInfos == null) {
      // no merge is pending for this loader
      if(logger.isTraceEnabled()) {
        new Throwable();
      }
      return;
    } else if(pendingChildCursorInfos != null && pendingChildCursorInfos.mImmutable) {
      if(logger.isWarnEnabled()) {
        logger.log("onChildCursorLoadFinished()",
            "called when pendingChildCursorInfos.mImmutable is: " + pendingChildCursorInfos.mImmutable,
            new Throwable());
      }

      return;
    }

    final int loaderId = cursorLoader.getId();
    final BetterMergeCursor.ChildCursorInfo existingChildCursorInfoForLoaderId = pendingChildCursorInfos.getByLoaderId(loaderId);
    // An entry exists only if setChildCursorInflight ran for this loader in the current round.
    if(existingChildCursorInfoForLoaderId == null) {
      if(logger.isWarnEnabled()) {
        logger.log("onChildCursorLoadFinished()",
            "called when pendingChildCursorInfos is set and size " + pendingChildCursorInfos.size()
            + " but does not contain cci for loaderId " + loaderId + ".",
            new Throwable());
      }

      return;
    }

    if(logger.isDebugEnabled()) {
      new StringBuilder("called by loaderId ").append(loaderId).append(" with childCursor with rowCount: ")
          .append(newChildCursor.getCount()).append(" - existingChildCursorInfoForLoaderId: ")
          .append(existingChildCursorInfoForLoaderId);
    }

    // The same cursor object arriving again only produces a warning; the flag is still cleared and
    // completion is still checked below.
    if(existingChildCursorInfoForLoaderId.getCursor() == newChildCursor) {
      if(logger.isWarnEnabled()) {
        logger.log("MergeCursorManager.onChildCursorLoadFinished()",
            "unexpectedly called with same childCursor as already in pendingChildCursorInfos for loaderId "
            + loaderId,
            new Throwable());
      }
    } else {
      final Cursor existingPendingChildCursor = existingChildCursorInfoForLoaderId.getCursor();
      // The new cursor is stored before the old one is closed, and only a different object is
      // closed, so the stored cursor is never a closed one.
      existingChildCursorInfoForLoaderId.setCursor(newChildCursor);
      if(existingPendingChildCursor != null) {
        if(traceLogger.isDebugEnabled()) {
          new StringBuilder("mergeCursor not set yet and cursor for loaderId ").append(loaderId)
              .append(" has been replaced, closing the old one.");
        }

        existingPendingChildCursor.close();
      }
    }

    existingChildCursorInfoForLoaderId.inflight = false;

    final boolean queriesInflight = pendingChildCursorInfos.hasInflightQueries();
    // With loader ids 1, 2 and 3 registered, results from 1 and 2 give size 2 of 3 and the method
    // waits. When 3 reports and no entry is in flight, size 3 equals 3 and the merge is built. An
    // entry flagged in flight again holds it back.
    if(pendingChildCursorInfos.size() == loaderIds.size() && !queriesInflight) {
      // The list is frozen first, so later callbacks for this round are refused rather than
      // altering the list the merge cursor now uses.
      pendingChildCursorInfos.makeImmutable();

      final BetterMergeCursor mergeCursor = createNewMergeCursor(this, pendingChildCursorInfos);
      if(traceLogger.isDebugEnabled()) {
        new StringBuilder().append(pendingChildCursorInfos.size()).append("/").append(loaderIds.size())
            .append(" child cursors have reported results and queriesInflight: ").append(queriesInflight)
            .append(", created new MergeCursor: ").append(mergeCursor);
      }

      // Cleared before the callback, so any setChildCursorInflight made during
      // onMergeCursorCreated starts a new pending list instead of hitting the frozen one.
      pendingChildCursorInfos = null;
      onMergeCursorCreated(mergeCursor);
    } else {
      if(logger.isDebugEnabled()) {
        new StringBuilder().append(pendingChildCursorInfos.size()).append("/").append(loaderIds.size())
            .append(" have reported results, queriesInflight: ").append(queriesInflight)
            .append(", waiting for more results...");
      }
    }
  }

  /**
   * Closes only pending child cursors; cursors already handed to a merge cursor are left alone.
   * Each close failure is logged and the loop goes on.
   */
  public final void close() {
    closed = true;
    if(pendingChildCursorInfos != null) {
      for(BetterMergeCursor.ChildCursorInfo childCursorInfo : pendingChildCursorInfos) {
        final Cursor childCursor = childCursorInfo.getCursor();
        if(childCursor != null) {
          try {
            childCursor.close();
          } catch(Throwable e) {
            if(logger.isWarnEnabled()) {
              logger.log("close()", "failed to close child cursor " + childCursor, e);
            }
          }
        }
      }

      pendingChildCursorInfos = null;
    }
  }

  /**
   * ArrayList of child entries with a frozen flag. Only add and addChildCursorInfo check the flag.
   */
  static final class ChildCursorInfoList extends ArrayList<BetterMergeCursor.ChildCursorInfo> implements Cloneable {
    private static final Comparator<BetterMergeCursor.ChildCursorInfo> positionComparator = new Comparator<BetterMergeCursor.ChildCursorInfo>() {
      private int compareByPosition(BetterMergeCursor.ChildCursorInfo a, BetterMergeCursor.ChildCursorInfo b) {
        // Orders by ascending index: 2 against 5 gives -3, so 2 comes first.
        return a.index - b.index;
      }

      @Override public final int compare(BetterMergeCursor.ChildCursorInfo childCursorInfo, BetterMergeCursor.ChildCursorInfo childCursorInfo2) {
        return compareByPosition(childCursorInfo, childCursorInfo2);
      }
    };

    private boolean mImmutable = false;

    @Override public final boolean add(BetterMergeCursor.ChildCursorInfo childCursorInfo) {
      return addChildCursorInfo(childCursorInfo);
    }

    @Override public final Object clone() {
      // Deep copy: a new unfrozen list holding copy() of each entry.
      return copyInfos();
    }

    public ChildCursorInfoList() {}

    /** Returns the child cursors sorted by position */
    public final Cursor[] getCursors() {
      // Sorts this list in place, then returns each child's cursor in that order; an entry without
      // a cursor leaves a null slot.
      sortByPosition();

      final Cursor[] cursors = new Cursor[size()];
      int i = 0;
      for(BetterMergeCursor.ChildCursorInfo v : this) {
        final Cursor cursor = v.getCursor();
        cursors[i++] = cursor;
      }

      return cursors;
    }

    public final BetterMergeCursor.ChildCursorInfo getByLoaderId(int matchLoaderId) {
      // Linear scan that returns the first entry with that loader id, or null.
      for(BetterMergeCursor.ChildCursorInfo inflightLoaderId : this) {
        if(inflightLoaderId.loaderId == matchLoaderId) {
          return inflightLoaderId;
        }
      }
      return null;
    }

    public final void sortByPosition() {
      Collections.sort(this, positionComparator);
    }

    public final boolean hasInflightQueries() {
      for(BetterMergeCursor.ChildCursorInfo childCursorInfo : this) {
        if(childCursorInfo.inflight) {
          return true;
        }
      }

      return false;
    }

    public final boolean addChildCursorInfo(BetterMergeCursor.ChildCursorInfo childCursorInfo) {
      if(!mImmutable) {
        // A refused add returns false and logs a warning instead of throwing.
        return super.add(childCursorInfo);
      } else {
        if(classLogger.isWarnEnabled()) {
          classLogger.log("ChildCursorInfos.add()", "mImmutable is " + mImmutable, new Throwable());
        }
        return false;
      }
    }

    private ChildCursorInfoList copyInfos() {
      final ChildCursorInfoList copy = new ChildCursorInfoList();
      for(BetterMergeCursor.ChildCursorInfo v : this) {
        copy.addChildCursorInfo(v.copy());
      }

      return copy;
    }

    /**
     * Freezes the list and each entry in it.
     */
    public final void makeImmutable() {
      mImmutable = true;
      for(BetterMergeCursor.ChildCursorInfo childCursorInfo : this) {
        childCursorInfo.makeImmutable();
      }
    }
  }
}
