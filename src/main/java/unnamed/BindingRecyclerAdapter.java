/*
 * List-backed recycler adapter whose holders are BindingViewHolder instances built from the parent
 * and the view type; a subclass can swap the holder by overriding createBindingViewHolder.
 */
package unnamed;

import android.view.ViewGroup;

import java.util.List;
import java.util.logging.Level;

import kotlin.jvm.internal.Intrinsics;

abstract public class BindingRecyclerAdapter<T, ModelContext>
    extends ListRecyclerAdapter<T, BindingViewHolder<T, ModelContext>, ModelContext> {
  private final Logger logger = new Logger(Level.FINE, this);

  public BindingRecyclerAdapter(List<T> items) {
    super(items);
    // The superclass constructor has already checked items for null before this line runs.
    Intrinsics.checkParameterIsNotNull(items, "items");
  }

  @Override
  public BindingViewHolder<T, ModelContext> onCreateViewHolder(ViewGroup parent, int viewType) {
    return createBindingViewHolder(parent, viewType);
  }

  public final Logger getLogger() {
    return logger;
  }

  public BindingViewHolder<T, ModelContext> createBindingViewHolder(ViewGroup parent, int viewType) {
    Intrinsics.checkParameterIsNotNull(parent, "parent");

    return new BindingViewHolder<>(parent, viewType);
  }
}
