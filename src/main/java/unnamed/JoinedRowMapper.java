package unnamed;

import android.content.Context;
import android.database.Cursor;

import java.sql.SQLException;
import java.util.logging.Level;

/**
 * Maps each joined row to a ComponentRegistry that holds the child and/or the parent object.
 */
public abstract class JoinedRowMapper<Parent, Child> extends BaseOrmLiteCursorAdapter {

  private final DebugLogger LOG = new DebugLogger(Level.FINE,  this);


  public JoinedRowMapper(Context context) {
    super(context);
  }

  @Override
  public Object cursorToObject(Cursor cursor) {
    try {
      return mapRow(cursor);
    } catch (Throwable thrown) {
      // Rethrows the original throwable, including a checked SQLException, without wrapping it.
      // The throw keyword only satisfies the compiler.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * For a joined table "owner", column "name" becomes "owner_name"; otherwise the name is returned
   * unchanged.
   */
  public final String qualifyColumn(String tableName, String columnName) {
    String qualified = null;
    if (isJoinedTable(tableName)) {
      qualified = tableName + "_" + columnName;
    } else {
      qualified = columnName;
    }
    return qualified;
  }

  private ComponentRegistry mapRow(final Cursor cursor) throws SQLException {
    ComponentRegistry registry = new ComponentRegistry();
    // The child is added before the parent. Each can be switched off by its has...Mapping()
    // method.
    if (hasChildMapping()) {
      registry.add(mapChild(cursor));
    }
    if (hasParentMapping()) {
      registry.add(mapParent(cursor));
    }
    return registry;
  }


  public boolean hasChildMapping() {
    return true;
  }

  /**
   * Subclasses implement this to specify a given table is a joined table
   *
   * @param tableName a table's name
   */
  public abstract boolean isJoinedTable(final String tableName);

  /**
   * Subclasses implement this to map a given cursor (row) to the child object
   *
   * @param cursor the cursor positioned on the row to map
   * @return an object of type CHILD
   */
  public abstract Child mapChild(Cursor cursor) throws SQLException;

  public abstract Parent mapParent(Cursor cursor) throws SQLException;

  public boolean hasParentMapping() {
    return true;
  }

  // rethrows checked exceptions such as SQLException without wrapping them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
