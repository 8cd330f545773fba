/*
 * Binds a CategoryViewModel and a CategoryListener onto a row's title and its horizontal
 * RecyclerView. Setters mark dirty bits and request a rebind. executeBindings takes and clears the
 * bits under the lock, then updates the title only when the item changed and the list when either
 * input changed. The listener is not read here; it is passed on to each horizontal item.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;

import java.util.List;

/**
 * Binding for one category row: its title above a horizontal list of its items. Dirty bits: 0x1
 * item, 0x2 context, 0x4 full rebind.
 */
public final class CategoriesListRowBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    public final TextView titleView;
    public final RecyclerView itemsList;
    private final LinearLayout rootLayout;
    private CategoryViewModel item;
    private CategoryListener context;
    /**
     * All bits stay set until the constructor's invalidateAll replaces them with 0x4.
     */
    private long dirtyFlags = -1L;

    public CategoriesListRowBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView = (TextView) bindings[1];
        this.titleView.setTag(null);
        this.itemsList = (RecyclerView) bindings[2];
        this.itemsList.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0L;
        }
    }

    @Override
    public final boolean setVariable(final int variableId, final Object variable) {
        // 20 selects the item and 40 the context, the same ids the vertical item binding uses;
        // other ids return false.
        if (20 == variableId) {
            setItem((CategoryViewModel) variable);
        } else if (40 == variableId) {
            setContext((CategoryListener) variable);
        } else {
            return false;
        }
        return true;
    }

    public final void setItem(final CategoryViewModel item) {
        this.item = item;
        synchronized (this) {
            this.dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    public final void setContext(final CategoryListener context) {
        this.context = context;
        synchronized (this) {
            this.dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(40);
        super.requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked; only the setters cause rebinds.
        return false;
    }

    @Override
    protected final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        final CategoryViewModel item = this.item;
        final CategoryListener context = this.context;
        String title = null;
        List<CategoryChildViewModel> children = null;
        // Title and children are read under any bit, since the list needs the children even when
        // only the context changed.
        if ((dirtyFlags & 0x7L) != 0L && item != null) {
            title = item.getTitle();
            children = item.getChildren();
        }
        // 0x5 is item change or full rebind; for example, setContext alone gives 0x2, so the title
        // is not reset, while a null item sets it to null.
        if ((dirtyFlags & 0x5L) != 0L) {
            TextViewBindingAdapter.setText(this.titleView, title);
        }
        // Any change re-sets the entries, because each horizontal item needs both the children and
        // the current context; a null item passes null children.
        if ((dirtyFlags & 0x7L) != 0L) {
            // Each item of the row is a horizontal-list item bound to the same context.
            ViewBindings.setEntries(this.itemsList, children, R.layout.categories_list_item_horizontal, context);
        }
    }
}
