package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.support.OrmLiteCursorLoader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

/**
 * Built either from a ready dao and query, or from a DatabaseHelperProvider and query arguments
 * that are turned into both on demand.
 */
public abstract class DaoCursorLoader<T> extends OrmLiteCursorLoader<T> {

  final DatabaseHelperProvider daoSpec;
  final Bundle queryArgs;

  public DaoCursorLoader(Context context, Dao dao, PreparedQuery query) {
    super(context, dao, query);
    daoSpec = null;
    queryArgs = null;
  }

  public DaoCursorLoader(Context context, DatabaseHelperProvider dbHelperWrapper, Bundle queryArgs) {
    // dao and query stay null until obtainDao() and getQuery() fill them through createDao() and
    // createQuery().
    super(context, null, null);
    this.daoSpec = dbHelperWrapper;
    this.queryArgs = queryArgs;
  }


  protected final Dao<T, ?> obtainDao() {
    if (dao == null) dao = createDao2();
    return dao;
  }
  
  @Override
  public PreparedQuery<T> getQuery() {
    if (query == null) query = createQuery2();
    return query;
  }



  private Dao<T,?> createDao2() {
    return createDao(daoSpec);
  }

  private PreparedQuery<T> createQuery2() {
    return createQuery(daoSpec, queryArgs);
  }


  @Override
  public Cursor loadInBackground() {
    Cursor cursor= null;
    try {
      // obtainDao() and getQuery() build the dao and query on first use.
      ConnectionSource connectionSource = obtainDao().getConnectionSource();
      DatabaseConnection dc = connectionSource.getReadOnlyConnection(dao.getTableName());
      AndroidCompiledStatement compiledStmt = (AndroidCompiledStatement) getQuery().compile(dc, query.getType());
      cursor = (Cursor) compiledStmt.getCursor();
    } catch (SQLException x) {
      // Wrapped so the loader method can throw it without declaring SQLException.
      throw new RuntimeException(x);
    }
    // Counting forces the query to run here, on the loader's background thread, instead of on
    // first access by the UI.
    cursor.getCount();

    return cursor;
  }

  /**
   * Returns null unless a subclass overrides it; obtainDao() would then leave dao null.
   */
  public Dao<T,?> createDao(DatabaseHelperProvider dbHelperWrapper) {
    return null; // Implementation class should override
  }

  public PreparedQuery<T> createQuery(DatabaseHelperProvider dbHelperWrapper, final Bundle queryArgs) {
    return null; // Implementation class should override
  }


}
