/*
 * Merge cursor whose children carry an OrmLite PreparedQuery, so the query for the current row is
 * the query of the child that row came from. getPreparedQuery returns null, with a warning, when
 * no child is current or that child is not an OrmLiteChildCursorInfo.
 */
package unnamed;

import com.j256.ormlite.stmt.PreparedQuery;

public final class OrmLiteMergeCursor extends BetterMergeCursor {
  private final Logger logger = new Logger(this);

  public OrmLiteMergeCursor(MergeCursorManager manager, MergeCursorManager.ChildCursorInfoList childCursorInfoList) {
    super(manager, childCursorInfoList);
  }

  public final PreparedQuery<?> getPreparedQuery() {
    final ChildCursorInfo childCursorInfo = this.getCurrentChildCursorInfo();
    PreparedQuery preparedQuery;
    if(childCursorInfo != null) {
      if(childCursorInfo instanceof OrmLiteChildCursorInfo) {
        preparedQuery = ((OrmLiteChildCursorInfo) childCursorInfo).getPreparedQuery();
    } else {
      if(this.logger.isWarnEnabled()) {
          logger.log(
          "getPreparedQuery()",
          "getChildCursorInfoForCurrentRow() returned non-OrmLiteChildCursorInfo for current merge position "
              + this.getPosition() + ": " + childCursorInfo.getClass().getName(),
          new Throwable());
    }

      preparedQuery = null;
    }
    } else {
      if(this.logger.isWarnEnabled()) {
      logger.log("getPreparedQuery()",
          "getChildCursorInfoForCurrentRow() returned null, current merge position: " + this.getPosition(),
          new Throwable());
    }

      preparedQuery = null;
    }

    return preparedQuery;
  }

  public static final class OrmLiteChildCursorInfo extends BetterMergeCursor.ChildCursorInfo {
    /**
     * Set only by the constructor or copyTo; a copy shares the same query object.
     */
    PreparedQuery preparedQuery;

    public OrmLiteChildCursorInfo() {
    }

    public OrmLiteChildCursorInfo(PreparedQuery preparedQuery) {
      this();
      this.preparedQuery = preparedQuery;
    }

    public final PreparedQuery getPreparedQuery() {
      return preparedQuery;
    }

    @Override protected final void copyTo(BetterMergeCursor.ChildCursorInfo dest) {
      // dest must be an OrmLiteChildCursorInfo, and copy always passes one.
      super.copyTo(dest);
      ((OrmLiteChildCursorInfo) dest).preparedQuery = this.preparedQuery;
    }

    @Override public final ChildCursorInfo copy() {
      final OrmLiteChildCursorInfo copy = new OrmLiteChildCursorInfo();
      this.copyTo(copy);
      return copy;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
      // Delegates to copy, so it never throws CloneNotSupportedException.
      return this.copy();
    }
  }
}
