package unnamed;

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
 * Holds the tabs screen's views. No view depends on a variable, so d() only clears the flags.
 */
public final class BrowseTabsBinding extends ViewDataBinding {

    private static final ViewDataBinding.b sIncludes;
    private static final SparseIntArray sViewsWithIds;

    public final CoordinatorLayout coordinatorLayout;
    public final FrameLayout searchResultsLayout;
    public final TabLayout tabs;
    public final ViewPager viewPager;
    private final RelativeLayout rootLayout;

    private ChannelFragment pagerViewModel;

    private long dirtyFlags = -1L;

    public BrowseTabsBinding(DataBindingComponent bindingComponent, View root) {
        // There are no observed fields, so a(int, int) always reports no change.
        super(bindingComponent, root, 0);

        Object[] views =
                a(bindingComponent, root, 5, sIncludes, sViewsWithIds);

        // Slots 1 to 4 come through the id map and keep their tags; only the root at slot 0 has
        // its tag cleared.
        this.searchResultsLayout =
                (FrameLayout) views[4];

        this.rootLayout = (RelativeLayout) views[0];
        this.rootLayout.setTag(null);

        this.tabs = (TabLayout) views[2];

        this.coordinatorLayout = (CoordinatorLayout) views[1];

        this.viewPager = (ViewPager) views[3];
        a(root);

        initialize();
    }

    static {
        sIncludes = null;

        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tabs_and_viewpager, 1);
        sViewsWithIds.put(R.id.tabs, 2);
        sViewsWithIds.put(R.id.viewpager, 3);
        sViewsWithIds.put(R.id.layout_search_results, 4);
    }

    private void initialize() {
        synchronized (this) {
            dirtyFlags = 0x2;
        }
        g();
    }

    @Override
    public final boolean e() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean a(int variableId, Object variable) {
        boolean variableSet = true;
        // Only variable id 12 is accepted.
        if (12 == variableId) {
            setPagerViewModel((ChannelFragment) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public final void setPagerViewModel(ChannelFragment pagerViewModel) {
        // Stored without a dirty bit, since d() reads no variable.
        this.pagerViewModel = pagerViewModel;
    }

    @Override
    protected final void d() {
        synchronized (this) {
            dirtyFlags = 0;
        }
    }

    @Override
    protected final boolean a(int localFieldId, int fieldId) {
        return false;
    }
}
