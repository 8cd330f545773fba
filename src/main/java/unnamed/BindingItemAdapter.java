/*
 * Paged adapter whose rows use data binding. createViewHolder wraps each view in a
 * DataBindingViewHolder, and bindViewHolder takes the view model at the row's position plus that
 * holder's binding and hands both to the subclass's bindDataBinding.
 */
package unnamed;

import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import java.util.Map;

public abstract class BindingItemAdapter<Response, SourceModel, VM extends Parcelable, ModelContext, VDB extends ViewDataBinding>
    extends PagedAdapter<Response, SourceModel, VM, ModelContext> {
  public abstract void bindDataBinding(VM viewModel, VDB dataBinding);

  public BindingItemAdapter(String name,
      Map<Integer, Integer> layouts, Integer pageSize, Integer progressLayoutId,
      Integer progressViewId, Integer noItemsViewId, Integer noMoreItemsViewId, ModelContext modelContext,
      Bundle savedInstanceState) {
    super(name, layouts, pageSize, progressLayoutId, progressViewId, noItemsViewId, noMoreItemsViewId, modelContext,
        savedInstanceState);
  }

  @Override public BindingViewHolder createViewHolder(View view, int viewType) {
    return createDataBindingViewHolder(view, viewType);
  }

  @Override
  protected final void bindViewHolder(BindingViewHolder<VM, ModelContext> viewHolder,
      int position) {
    VM item = getItemAt(position);
    // The cast holds only while createViewHolder returns DataBindingViewHolder; overriding
    // createDataBindingViewHolder with another holder type would fail here.
    VDB dataBinding = ((DataBindingViewHolder<VM, VDB, ModelContext>) viewHolder).getBinding();
    bindDataBinding(item, dataBinding);
  }

  public DataBindingViewHolder<VM, VDB, ModelContext> createDataBindingViewHolder(
      View view, int viewType) {
    return new DataBindingViewHolder<>(view, viewType);
  }
}
