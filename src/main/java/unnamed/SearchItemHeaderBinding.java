/*
 * View binding for a one-TextView header layout. The constructor takes the view from the mapped
 * bindings and schedules a first pass. The remaining methods only track whether that pass has run,
 * since no variable feeds the view.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

/**
 * Binding for a search-results section header: one TextView, whose text the adapter sets. Nothing
 * is bound.
 */
public final class SearchItemHeaderBinding extends ViewDataBinding {
    public final TextView titleView;
    /**
     * Starts with every bit set, so the binding reports pending work until its first pass.
     */
    private long dirtyFlags = -1L;

    public SearchItemHeaderBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 1, null, null);
        this.titleView = (TextView) bindings[0];
        // Clears the binding tag that mapBindings used to locate the view.
        this.titleView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1 is the only bit this binding uses; it marks a full rebind.
            this.dirtyFlags = 0x1L;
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
        // With no variables declared, every id is refused, and returning false tells the caller
        // that this layout does not use it.
        return false;
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected final void executeBindings() {
        // Clearing the flag is the whole pass; afterwards hasPendingBindings turns false.
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
    }
}
