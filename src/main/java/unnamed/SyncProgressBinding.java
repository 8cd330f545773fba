/*
 * Holds the views of a sync progress layout (a progress bar and a text inside a constraint layout)
 * plus an optional dialog-fragment view model. No view takes its value from the model:
 * setViewModel only stores it, and a bind pass just clears the dirty flag that invalidateAll set.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;

public final class SyncProgressBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * The progress bar and text are found by id at slots 1 and 2; the root at slot 0 comes from
     * its binding tag, which is then cleared.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final ConstraintLayout root;
    public final ProgressBar syncProgress;
    public final TextView syncText;
    private IapProgressDialogFragment viewModel;
    /**
     * Every bit set until invalidateAll in the constructor sets it to 2.
     */
    private long dirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.sync_progress, 1);
        sViewsWithIds.put(R.id.sync_text, 2);
    }

    public SyncProgressBinding(DataBindingComponent bindingComponent, View root) {
        // Zero observable fields, so onFieldChange has nothing to route and always returns false.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.syncProgress = (ProgressBar) bindings[1];
        this.syncText = (TextView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any non-zero value keeps hasPendingBindings true until executeBindings runs.
            this.dirtyFlags = 2;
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
    public final boolean setVariable(int variableId, Object value) {
        boolean variableSet = true;
        // Only id 26 is accepted; any other id returns false, and a value of the wrong type throws
        // ClassCastException.
        if (26 == variableId) {
            setViewModel((IapProgressDialogFragment) value);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public final void setViewModel(IapProgressDialogFragment viewModel) {
        // Stores the model without setting a dirty bit or requesting a rebind.
        this.viewModel = viewModel;
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected final void executeBindings() {
        // No view reads the model, so the pass only resets the flag.
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }
}
