package unnamed;

import android.databinding.DataBindingUtil;

import android.database.Cursor;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.logging.Level;

/**
 * RecyclerView adapter that takes row objects, ids and view types from a BaseOrmLiteCursorAdapter
 * and binds them through data binding.
 */
public abstract class CursorRecyclerAdapter<RowType, VDB extends ViewDataBinding>
    extends RecyclerView.Adapter {

  private static final DebugLogger LOG = new DebugLogger(Level.FINE, CursorRecyclerAdapter.class.getSimpleName());

  protected BaseOrmLiteCursorAdapter<RowType> cursorAdapter;


  public CursorRecyclerAdapter(BaseOrmLiteCursorAdapter<RowType> cursorAdapter) {
    this.cursorAdapter = cursorAdapter;
    // Stable ids come from getItemId(), which relies on cursorAdapter.
    setHasStableIds(true);
    if (LOG.isDebugEnabled()) {
      new StringBuilder("created new CursorRecyclerAdapter on cursorAdapter: ").append(this.cursorAdapter);
    }
  }

  // creates a new dataBindingViewHolder with inflated dataBinding object
  private DataBindingViewHolder<Void, VDB, Void> createBindingViewHolder(ViewGroup parent, int viewType) {
    final int layoutId = getLayoutForViewType(viewType);
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    if (LOG.isDebugEnabled()) {
      new StringBuilder("called with viewType '").append(viewType)
          .append("', getLayoutForViewType() returned layoutId '").append(CsvJoiner.join(Integer.valueOf(layoutId)))
          .append("', inflating...");
    }
    // attachToParent is false because RecyclerView attaches the row itself.
    VDB dataBinding = DataBindingUtil.inflate(inflater, layoutId, parent, false);
    if (LOG.isDebugEnabled()) {
      new StringBuilder("inflated new dataBinding: ").append(dataBinding);
    }
    // Runs before the holder exists, so subclasses can set up the binding once per inflated view.
    onBindingInflated(layoutId, dataBinding);
    return new DataBindingViewHolder<>(dataBinding, viewType);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createBindingViewHolder(parent, viewType);
  }


  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Any failure while binding is logged, including its cause, and the row is left unbound
    // instead of being rethrown into the layout pass.
    try {
      // With no cursorAdapter, nothing is bound.
      if (cursorAdapter != null) {
        if (LOG.isDebugEnabled()) {
          new StringBuilder("called with ViewHolder '").append(holder)
              .append("' containing holder.itemView: '").append(holder.itemView).append("' and pos '")
              .append(position).append("', calling mCursorAdapter.getTypedItem(").append(position)
              .append(") then bindView()... Thread: ").append(Thread.currentThread().getName());
        }
        RowType rowData = cursorAdapter.getTypedItem(position);
        bindView(holder.itemView, ((DataBindingViewHolder<Void, VDB, Void>)holder).getBinding(),
            position, getItemViewType(position), rowData, cursorAdapter.getCursor());
      }
    } catch (Throwable throwable) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("CursorRecyclerAdapter.onBindViewHolder()", throwable);
      }
      if (throwable.getCause() != null && LOG.isWarnEnabled()) {
        LOG.warn("CursorRecyclerAdapter.onBindViewHolder()", "cause", throwable.getCause());
      }
    }
  }


  @Override
  public int getItemCount() {
    // A null cursorAdapter means an empty list.
    return cursorAdapter == null ? 0 : cursorAdapter.getCount();
  }

  @Override
  public long getItemId(int position) {
    if (cursorAdapter != null) {
      try {
        return cursorAdapter.getItemId(position);
      } catch (Throwable x) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("getItemId(): mCursorAdapter.getItemId(" + position + ") threw: " + x, x);
        }

        // A failed lookup reports id 0, the same as having no cursorAdapter.
        return 0;
      }
    } else {
      return 0;
    }
  }

  @Override
  public int getItemViewType(int position) {
    return cursorAdapter.getItemViewType(position);
  }


  /**
   * gets the actual layoutId for the given viewType, which is inflated through the ViewDataBinding framework.
   *
   * @param viewType the return value from {@link #getItemViewType(int)}
   * @return An @LayoutRes int that identifies the layout this viewType maps to
   */
  public abstract int getLayoutForViewType(int viewType);

  public final BaseOrmLiteCursorAdapter<RowType> getCursorAdapter() {
    return cursorAdapter;
  }

  /**
   * Override this method in your subclass to use the specified dataBinding object to bind your given
   * row data to the specified view object
   *
   * @param view the retrieved view for the given row, from the DataBinding mechanism
   * @param dataBinding the ViewDataBinding you should bind row data to
   * @param pos the 0-based position index of this row
   * @param viewType the view-type identifier of for this row
   * @param row your actual RowType object (Dao object type class)
   * @param cursor the cursor from which you can retrieve non-RowType cursor columns
   */
  public abstract void bindView(View view, VDB dataBinding, int pos, int viewType, RowType row, Cursor cursor);


  /**
   * Called immediately after the given layout has been inflated against the given DataBinding object
   * @param layoutId the layoutId that was inflated
   * @param bindingObject the dataBinding object layoutId was inflated against
   */
  public void onBindingInflated(int layoutId, VDB bindingObject) {
    // do nothing - subclasses can override
  }

}
