package unnamed;

import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Adapter that inflates each item view through data binding and binds items of type {@code T} to it.
 *
 * @param <T> Data type
 * @param <VDB> DataBinding type (from DataBinding codegen system)
 * @param <ModelContext> A context type for your ViewModel, if there is one, or {@link Void}
 */
public abstract class BindingVHTypedRecyclerArrayAdapter<T, VDB extends ViewDataBinding, ModelContext>
    extends BindingRecyclerAdapter<T, ModelContext>
{

  public BindingVHTypedRecyclerArrayAdapter(List<T> items) {
    super(items);
  }

  /**
   * Both creation entry points build the holder through createBindingHolder().
   */
  @Override
  public final BindingViewHolder<T, ModelContext> createBindingViewHolder(ViewGroup parent, int viewType) {
    return (BindingViewHolder<T, ModelContext>) createBindingHolder(parent, viewType);
  }


  /**
   * The view is null when no layout is mapped for viewType; the holder is still created around it.
   */
  private DataBindingViewHolder<T, VDB, ModelContext> createBindingHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // inflate the item's view, using the ViewDataBinding infrastructure
    View view = inflateItemView(parent, inflater, viewType);
    // Then, bundle up our view into a new DataBindingViewHolder<T, VDB>
    return new DataBindingViewHolder<>(view, viewType);
  }

  @Override
  public final void bindItem(BindingViewHolder<T, ModelContext> holder, T item, int position) {
    ViewDataBinding binding = (ViewDataBinding)((DataBindingViewHolder)holder).getBinding();
    // Unchecked cast: the binding must come from the layout that matches VDB.
    bind(item, position, (VDB) binding);
  }

  // inflates the layout for the given viewType through data binding; returns null if no layout is mapped
  private View inflateItemView(ViewGroup parent, LayoutInflater inflater, int viewType) {
    final Integer layoutId = resolveViewType(viewType);

    if (layoutId != null) {
      // attachToParent is false because RecyclerView attaches item views itself.
      ViewDataBinding rowBinding = DataBindingUtil.inflate(inflater, layoutId.intValue(), parent, false);

      Context ctx = parent.getContext();

      // The binding gets a lifecycle owner only when the parent's context is one. Otherwise
      // LiveData expressions in the layout are not observed.
      if (ctx instanceof LifecycleOwner) {
        final DebugLogger log = BindingVHTypedRecyclerArrayAdapterKt.getLog();
        if (log.isDebugEnabled()) {
          log.log("createView()",
              new StringBuilder("parent's context is a LifecycleOwner: ").append(parent.getClass().getSimpleName()).toString());
        }
        rowBinding.setLifecycleOwner((LifecycleOwner) ctx);
      } else {
        final DebugLogger log = BindingVHTypedRecyclerArrayAdapterKt.getLog();
        if (log.isDebugEnabled()) {
          log.log("createView()",
              new StringBuilder("parent's context is not a LifecycleOwner: ").append(parent.getClass().getSimpleName())
              .append(", context: ").append(ctx).toString());
        }
      }
      return rowBinding.getRoot();
    } else {
      if (getLogger().isWarnEnabled()) {
        getLogger().warn("createView()", "getLayoutForViewType(" + viewType + ") returned null - this: " + this);
      }
    }
    return null;
  }


  public abstract void bind(final T item, final int position, VDB binding);
}
