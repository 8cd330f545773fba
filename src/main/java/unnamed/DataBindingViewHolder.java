/*
 * View holder that carries a data binding object alongside its item view. It is built either from
 * an existing binding, whose root becomes the item view, or from a view that DataBindingUtil
 * binds.
 */
package unnamed;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.View;

public final class DataBindingViewHolder<VM, VDB extends ViewDataBinding, ModelContext>
    extends BindingViewHolder<VM, ModelContext> {
  private final Logger logger = new Logger(this);
  protected VDB binding;

  /**
   * The binding's root view becomes the holder's item view.
   */
  public DataBindingViewHolder(VDB binding, int viewType) {
    super(binding.getRoot(), viewType);
    this.binding = binding;
    if(logger.isDebugEnabled()) {
      new StringBuilder("got view from binding: ").append(itemView);
    }
  }

  public DataBindingViewHolder(View view, int viewType) {
    super(view, viewType);

    if(logger.isDebugEnabled()) {
      new StringBuilder("getting binding from view: ").append(view);
    }

    binding = DataBindingUtil.bind(view);
  }

  public final VDB getBinding() {
    return binding;
  }

}
