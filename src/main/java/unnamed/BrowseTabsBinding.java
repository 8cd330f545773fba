/*
 * Gives typed access to the tab screen's root, coordinator, tab strip, pager and search results
 * container, all located once by mapBindings in the constructor. The pager view model arrives
 * through setVariable or setPagerViewModel and is only stored.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.supapass.android.player.creativetrade.R;

/**
 * Holds the tabs screen's views. No view depends on a variable, so executeBindings() only clears the flags.
 */
public final class BrowseTabsBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    public final CoordinatorLayout coordinatorLayout;
    public final FrameLayout searchResultsLayout;
    public final TabLayout tabs;
    public final ViewPager viewPager;
    private final RelativeLayout rootLayout;

    private ChannelFragment pagerViewModel;

    /**
     * Starts as all ones; the constructor's invalidateAll() lowers it to 0x2.
     */
    private long dirtyFlags = -1L;

    public BrowseTabsBinding(DataBindingComponent bindingComponent, View root) {
        // There are no observed fields, so onFieldChange always reports no change.
        super(bindingComponent, root, 0);

        Object[] views =
                mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);

        this.searchResultsLayout =
                (FrameLayout) views[4];

        this.rootLayout = (RelativeLayout) views[0];
        // Only the root has a binding tag to clear, because the other four views are found by
        // their ids.
        this.rootLayout.setTag(null);

        this.tabs = (TabLayout) views[2];

        this.coordinatorLayout = (CoordinatorLayout) views[1];

        this.viewPager = (ViewPager) views[3];
        setRootTag(root);

        invalidateAll();
    }

    static {
        sIncludes = null;

        // Maps each resource id to its slot in the views array. Slot 0 is the root, which needs no
        // entry.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tabs_and_viewpager, 1);
        sViewsWithIds.put(R.id.tabs, 2);
        sViewsWithIds.put(R.id.viewpager, 3);
        sViewsWithIds.put(R.id.layout_search_results, 4);
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any nonzero value makes hasPendingBindings() true until the next executeBindings()
            // clears it.
            dirtyFlags = 0x2;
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
        boolean variableSet = true;
        // Only variable id 12 is accepted; any other id returns false.
        if (12 == variableId) {
            setPagerViewModel((ChannelFragment) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public final void setPagerViewModel(ChannelFragment pagerViewModel) {
        // Stored without a dirty bit, since executeBindings() reads no variable.
        this.pagerViewModel = pagerViewModel;
    }

    @Override
    protected final void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0;
        }
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
