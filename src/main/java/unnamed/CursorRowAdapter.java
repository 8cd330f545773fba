package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.sql.SQLException;

/**
 * A cursor adapter whose rows are grouped under headers: rows with the same value in the id column
 * share one header, which shows the parent the row mapper makes of them.
 */
public abstract class CursorRowAdapter<Row, VDB extends ViewDataBinding, Parent, Child>
        extends CursorRecyclerAdapter<Row, VDB> implements StickyHeaderAdapter<RecyclerView.ViewHolder> {
    private final JoinedRowMapper<Parent, Child> rowMapper;

    public CursorRowAdapter(Context context, JoinedRowMapper<Parent, Child> rowMapper) {
        super(rowMapper);
        this.rowMapper = rowMapper;
    }

    /**
     * The column whose value is a row's header id.
     */
    public abstract String getCursorIdColumn(BaseOrmLiteCursorAdapter cursorAdapter);

    public abstract RecyclerView.ViewHolder createViewHolder(Cursor cursor, ViewGroup parent, boolean isHeader);

    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, Parent parent);

    private Cursor moveTo(int position) {
        Cursor cursor = rowMapper.getCursor();
        cursor.moveToPosition(position);
        return cursor;
    }

    /**
     * Rows without an id (videos in no collection) share the header id -2.
     */
    @Override
    public long getHeaderId(int position) {
        Integer id = rowMapper.getColumnIndexCache().getIntFromColumn(moveTo(position), getCursorIdColumn(rowMapper));
        return id != null ? id : -2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createViewHolder(rowMapper.getCursor(), parent, true);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        try {
            onBindHeaderViewHolder(viewHolder, rowMapper.mapParent(moveTo(position)));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
