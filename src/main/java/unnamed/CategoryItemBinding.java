/*
 * Binds a category row: the item's title fills a text view, the presenter decides whether the icon
 * is visible for that item, and a tap on the item layout is handed to the presenter together with
 * the tapped view and the current item. setPresenter marks bit 1, setItem marks bit 2 and
 * invalidateAll marks bit 4. executeBindings reads and clears those bits and updates only the
 * views they affect.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.supapass.android.player.config.model.ListItem;

public final class CategoryItemBinding extends ViewDataBinding implements BindingClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = null;

    private long dirtyFlags = -1;

    private ListOfPagesFragment presenter;

    private ListItem item;

    public final ImageView iconView;

    private final FrameLayout rootFrame;

    private final ConstraintLayout itemLayout;

    private final TextView titleView;

    /**
     * This single listener, with source id 1, routes taps to onClick; it is created once in the
     * constructor and attached only during a full rebind.
     */
    private final View.OnClickListener clickListener;

    public CategoryItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.iconView = (ImageView) bindings[2];
        this.iconView.setTag(null);
        this.rootFrame = (FrameLayout) bindings[0];
        this.rootFrame.setTag(null);
        this.itemLayout = (ConstraintLayout) bindings[1];
        this.itemLayout.setTag(null);
        this.titleView = (TextView) bindings[3];
        this.titleView.setTag(null);
        setRootTag(root);

        // listeners
        this.clickListener = new BindingClickListener(this, 1);

        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 4 is in every mask below, including the one that attaches the click listener, so
            // the constructor's first pass wires up the tap handling.
            dirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    @Override
    public final boolean setVariable(final int variableId, final Object variable) {
        boolean variableSet = true;
        // Ids 40 and 20 map to bits 1 and 2 through the private setters; any other id returns
        // false.
        if (40 == variableId) {
            setPresenter((ListOfPagesFragment) variable);
        } else if (20 == variableId) {
            setItem((ListItem) variable);
        } else {
            variableSet = false;
        }

        return variableSet;
    }

    private void setPresenter(final ListOfPagesFragment presenter) {
        this.presenter = presenter;
        synchronized (this) {
            dirtyFlags |= 1;
        }
        notifyPropertyChanged(40);
        super.requestRebind();
    }

    private void setItem(final ListItem item) {
        this.item = item;
        synchronized (this) {
            dirtyFlags |= 2;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    @Override
    protected final void executeBindings() {
        long sDirtyFlags;
        synchronized (this) {
            sDirtyFlags = dirtyFlags;
            // Clearing the flags inside the lock lets setter calls made during this pass set new
            // bits and trigger another rebind.
            dirtyFlags = 0;
        }
        final ListOfPagesFragment presenter = this.presenter;
        final ListItem item = this.item;

        int presenterItemVisibility = View.VISIBLE;
        String go2DetailsItemTitle = null;
        // 7 covers all three bits, so a new presenter or a new item both recompute the icon
        // visibility.
        if ((sDirtyFlags & 7) != 0) {

            // 6 is bits 2 and 4: the title is re-read only for a new item or a full rebind, and a
            // null item leaves it null.
            if ((sDirtyFlags & 6) != 0) {
                if (item != null) {
                    // read item.title
                    go2DetailsItemTitle = item.getTitle();
                }
            }

            // Without a presenter the icon stays VISIBLE; a presenter is asked even when the item
            // is null.
            if (presenter != null) {
                // read presenter.getItemVisibility(item)
                presenterItemVisibility = presenter.getItemVisibility(item);
            }
        }

        if ((sDirtyFlags & 7) != 0) {
            this.iconView.setVisibility(presenterItemVisibility);
        }
        if ((sDirtyFlags & 4) != 0) {
            this.itemLayout.setOnClickListener(clickListener);
        }
        if ((sDirtyFlags & 6) != 0) {
            TextViewBindingAdapter.setText(this.titleView, go2DetailsItemTitle);
        }
    }

    @Override
    public final void onClick(final int sourceId, final View callbackArg_0) {
        // The fields are read at tap time, so the presenter receives whichever item is bound at
        // that moment; with no presenter the tap does nothing.
        final ListItem item = this.item;
        final ListOfPagesFragment presenter = this.presenter;

        final boolean presenterNotNull = presenter != null;
        if (presenterNotNull) {
            presenter.onItemClicked(callbackArg_0, item);
        }
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields were registered (count 0), so field changes never mark this binding
        // dirty.
        return false;
    }

}
