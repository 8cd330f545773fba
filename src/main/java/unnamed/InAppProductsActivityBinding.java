/*
 * Binds a layout that has no variables or observable sources. The constructor pulls a root
 * ConstraintLayout, a toolbar view and a FrameLayout placeholder out of the inflated view tree,
 * then schedules one rebind. Its single dirty bit is set by invalidateAll and cleared by
 * executeBindings without touching any view, so hasPendingBindings reports true between those two
 * calls.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import com.supapass.android.player.creativetrade.R;

public final class InAppProductsActivityBinding extends ViewDataBinding {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps each view id to its slot in the array that mapBindings returns; slot 0 is the root, so
     * the three-slot array holds root, toolbar (1) and placeholder (2).
     */
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags = -1L;
    public final FrameLayout inAppProductsActivityFragmentPlaceholder;
    public final ConstraintLayout rootLayout;
    public final View toolbar;
    
    static {
        sIncludes = null;
        (sViewsWithIds = new SparseIntArray()).put(R.id.toolbar, 1);
        InAppProductsActivityBinding.sViewsWithIds.put(R.id.in_app_products_activity_fragment_placeholder, 2);
    }
    
    public InAppProductsActivityBinding(final DataBindingComponent dataBindingComponent, final View view) {
        // 0 observable slots; onFieldChange never has a source to route.
        super(dataBindingComponent, view, 0);
        final Object[] a = mapBindings(dataBindingComponent, view, 3, InAppProductsActivityBinding.sIncludes, InAppProductsActivityBinding.sViewsWithIds);
        this.rootLayout = (ConstraintLayout)a[0];
        // Only the root has its tag cleared; the toolbar and placeholder are found by id through
        // sViewsWithIds.
        this.rootLayout.setTag((Object)null);
        this.inAppProductsActivityFragmentPlaceholder = (FrameLayout)a[2];
        this.toolbar = (View)a[1];
        setRootTag(view);
        this.invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 1 is the only dirty bit this binding uses.
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }
    
    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }
    
    @Override
    public final boolean setVariable(final int n, final Object o) {
        return true;
    }
    
    @Override
    protected final boolean onFieldChange(int n, Object object, int n2) {
        return false;
    }
    
    @Override
    protected final void executeBindings() {
        synchronized (this) {
            // Nothing is bound, so a rebind only clears the pending flag.
            this.mDirtyFlags = 0L;
        }
    }
}
