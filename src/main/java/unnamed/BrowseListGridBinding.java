/*
 * Keeps one RecyclerView's top padding and span sizing in step with a layout policy and with two
 * observable states of a view model. The setters and the observable callbacks only OR bits into
 * dirtyFlags and request a rebind. executeBindings() later takes the flags under the lock and
 * recomputes only the values whose masks were hit. The list state decides the horizontal padding
 * handed to ViewBindings.autoSpanByItemWidth, and the view mode, passed through the policy's
 * isEnabledFor, decides the top padding. Instances come from inflate(), which checks the root
 * view's layout tag before building the binding.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.ViewBindingAdapter;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;

import com.supapass.android.player.creativetrade.R;

public final class BrowseListGridBinding extends ViewDataBinding {

    /**
     * Both stay null: there are no included layouts, and the only mapped view is the root itself,
     * which needs no id entry.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    public final RecyclerView recyclerView;

    private GridContext layoutPolicy;

    private BaseViewModeFragment viewModel;

    /**
     * Bit 0x1 is list state, 0x2 view mode state, 0x4 layoutPolicy, 0x8 viewModel and 0x10 a full
     * invalidate. It starts as all ones until the constructor's invalidateAll() narrows it to
     * 0x10.
     */
    private long dirtyFlags = -1L;

    public BrowseListGridBinding(DataBindingComponent bindingComponent, View root) {
        // Two local fields: 0 pairs with getIsListState() and 1 with getViewModeState(), as handed
        // to updateRegistration in executeBindings().
        super(bindingComponent, root, 2);

        Object[] views = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);

        this.recyclerView =
                (RecyclerView) views[0];
        // The layout tag has done its job once mapBindings has found the view, so it is cleared
        // before the root is tied to this binding.
        this.recyclerView.setTag(null);
        setRootTag(root);

        invalidateAll();
    }

    static {
        sIncludes = null;

        sViewsWithIds = null;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x10 is part of every mask in executeBindings() (0x1d, 0x1e and 0x1f), so the next
            // pass re-reads both observables and both variables.
            dirtyFlags = 0x10;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // Ids other than 27 and 26 return false, which tells the caller that this binding has no
        // such variable.
        if (27 == variableId) {
            setLayoutPolicy((GridContext) variable);
        } else if (26 == variableId) {
            setViewModel((BaseViewModeFragment) variable);
        } else {
            return false;
        }
        return true;
    }

    public final GridContext getLayoutPolicy() {
        return this.layoutPolicy;
    }

    public final void setLayoutPolicy(GridContext layoutPolicy) {
        this.layoutPolicy = layoutPolicy;

        synchronized (this) {
            // Bit 0x4 sits in both 0x1d and 0x1e because the policy feeds the horizontal padding
            // and the top padding alike.
            dirtyFlags |= 4;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    public final BaseViewModeFragment getViewModel() {
        return this.viewModel;
    }

    public final void setViewModel(BaseViewModeFragment viewModel) {
        this.viewModel = viewModel;

        synchronized (this) {
            // Bit 0x8 also reaches both branches, because a new view model brings new observables
            // to register for list state and for view mode.
            dirtyFlags |= 8;
        }
        notifyPropertyChanged(26);
        super.requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field ids are the first argument given to updateRegistration in executeBindings();
        // any other id is ignored and returns false.
        switch (localFieldId) {
            case 0:
                return onChangeLoading(fieldId);
            case 1:
                return onChangeItems(fieldId);
        }
        return false;
    }

    private boolean onChangeLoading(int fieldId) {
        // Only field id 0 marks bit 0x1 (list state) dirty; any other id returns false and causes
        // no rebind.
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 1;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItems(int fieldId) {
        // Same rule as for list state, with bit 0x2 for the view mode observable.
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    @Override
    protected final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Copying and zeroing under the lock means a change that arrives during the pass sets
            // fresh bits for another pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        GridContext layoutPolicy = this.layoutPolicy;
        BaseViewModeFragment viewModel = this.viewModel;
        boolean viewModelIsListStateBInner0 = false;
        float layoutPolicyHasGridPivotY = 0;
        float recyclerViewAndroidViewDisplayMetricsDensityF = 0;
        if ((dirtyFlags & 0x1f) != 0) {
            if ((dirtyFlags & 0x1d) != 0) {
                ObservableValue<Boolean> viewModelIsListState = null;
                if (viewModel != null) {
                    viewModelIsListState = viewModel.getIsListState();
                }
                // Registering again on every 0x1d pass moves the listener to the current view
                // model's observable; with no view model the slot gets null.
                updateRegistration(0, viewModelIsListState);
                // safeUnbox turns a null observable or a null value into false, so a missing state
                // is treated as grid state.
                viewModelIsListStateBInner0 = ViewDataBinding.safeUnbox(viewModelIsListState != null ? viewModelIsListState.get() : null);
                if ((dirtyFlags & 0x1d) != 0) {
                    if (viewModelIsListStateBInner0) {
                        // 0x100 and 0x80 record the list-state branch on the local copy only; 0x80
                        // later gates the horizontal padding computation.
                        dirtyFlags |= 0x100;
                    } else {
                        dirtyFlags |= 0x80;
                    }
                }
            }
            if ((dirtyFlags & 0x1e) != 0) {
                ObservableValue<BaseViewModeFragment.ViewMode> viewModelViewModeState = null;
                BaseViewModeFragment.ViewMode viewModelViewModeStateBInner1 = null;
                if (viewModel != null) {
                    viewModelViewModeState = viewModel.getViewModeState();
                }
                updateRegistration(1, viewModelViewModeState);
                if (viewModelViewModeState != null) {
                    viewModelViewModeStateBInner1 = viewModelViewModeState.get();
                }
                boolean layoutPolicyIsEnabledForViewModeStateBInner1 = false;
                if (layoutPolicy != null) {
                    // With a null policy, isEnabledFor is never called and the top padding falls
                    // back to 0.
                    layoutPolicyIsEnabledForViewModeStateBInner1 = layoutPolicy.isEnabledFor(viewModelViewModeStateBInner1);
                }
                if ((dirtyFlags & 0x1e) != 0) {
                    if (layoutPolicyIsEnabledForViewModeStateBInner1) {
                        dirtyFlags |= 0x40;
                    } else {
                        dirtyFlags |= 0x20;
                    }
                }
                if (layoutPolicyIsEnabledForViewModeStateBInner1) {
                    // getDimension returns pixels. A null view model reaches this point with a
                    // null mode, which is what gets passed to isEnabledFor.
                    layoutPolicyHasGridPivotY = this.recyclerView.getResources().getDimension(R.dimen.grid_top_padding);
                } else {
                    layoutPolicyHasGridPivotY = 0;
                }
            }
        }
        float layoutPolicyHorizontalPadding = 0;
        // Reached only in grid state. Example: a start padding of 8px, a policy padding of 4 and
        // an end padding of 8px give 20.
        if ((dirtyFlags & 0x80) != 0) {
            float layoutPolicyHorizontalPaddingB = 0;
            if (layoutPolicy != null) {
                layoutPolicyHorizontalPaddingB = layoutPolicy.getHorizontalPadding();
            }
            layoutPolicyHorizontalPadding =

                    (this.recyclerView.getResources().getDimension(R.dimen.grid_item_padding_start) + layoutPolicyHorizontalPaddingB) + this.recyclerView.getResources().getDimension(R.dimen.grid_item_padding_end);
        }
        // in list state no horizontal padding is taken off the span width
        float viewModelIsListStateHorizontalPadding = 0;
        if ((dirtyFlags & 0x1d) != 0) {
            recyclerViewAndroidViewDisplayMetricsDensityF =

                    viewModelIsListStateBInner0 ? 0 : layoutPolicyHorizontalPadding;
            viewModelIsListStateHorizontalPadding = recyclerViewAndroidViewDisplayMetricsDensityF;
        }
        if ((dirtyFlags & 0x1d) != 0) {
            // This runs whenever the list state, the policy, the view model or a full invalidate
            // changed, since each of them can change the value passed.
            ViewBindings.autoSpanByItemWidth(this.recyclerView, viewModelIsListStateHorizontalPadding);
        }
        if ((dirtyFlags & 0x1e) != 0) {
            // A disabled or missing policy sets the top padding back to 0 instead of leaving an
            // earlier value.
            ViewBindingAdapter.setPaddingTop(this.recyclerView, layoutPolicyHasGridPivotY);
        }
    }

    public static BrowseListGridBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    private static BrowseListGridBinding inflate(LayoutInflater inflater, DataBindingComponent
            bindingComponent) {
        // The layout is inflated without a parent and is not attached, so the caller adds the root
        // to its container.
        return bind(inflater.inflate(R.layout.fragment_browse_list_grid, null, false),
                bindingComponent);
    }

    private static BrowseListGridBinding bind(View view, DataBindingComponent
            bindingComponent) {
        // Binding a view from another layout is refused: the inflated root's tag must match
        // exactly, otherwise a RuntimeException reports the tag that was found.
        if (!"layout/fragment_browse_list_grid_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new BrowseListGridBinding(bindingComponent, view);
    }
}
