package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of one row of a binding adapter, remembering the view type it was created for.
 */
public class BindingViewHolder<VM, ModelContext> extends RecyclerView.ViewHolder {
  protected final int viewType;

  public BindingViewHolder(View itemView, int viewType) {
    super(itemView);
    this.viewType = viewType;
  }
}
