/*
 * Binds a pages list screen: a RecyclerView inside a root constraint layout with one extra
 * container. The list's entries, divider and fixed size are set from a list of page items and a
 * pages view model. Each of the two setters stores its value, sets a dirty bit and schedules a
 * rebind, and executeBindings applies only the steps whose inputs changed. inflate builds the view
 * with no parent, and bind checks its layout tag before constructing the binding.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.supapass.android.player.config.model.ListItem;
import com.supapass.android.player.creativetrade.R;

import java.util.List;

public final class ListOfPagesFragmentBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Only the container id is mapped; the root at index 0 and the list at index 1 are found by
     * their tags, which the constructor then clears.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final RecyclerView pagesList;
    public final FrameLayout listOfPagesContainer;
    private final ConstraintLayout rootLayout;
    /**
     * Dirty bits: 0x1 is the pages view model, 0x2 the pages list and 0x4 the full bind.
     */
    private long mDirtyFlags = -1L;
    private ListOfPagesFragment pagesViewModel;
    private List<ListItem> pages;

    static {
        ListOfPagesFragmentBinding.sViewsWithIds.put(R.id.list_of_pages_fragment_container, 2);
    }

    public ListOfPagesFragmentBinding(final DataBindingComponent component, final View view) {
        super(component, view, 0);
        final Object[] mapBindings = mapBindings(component, view, 3, ListOfPagesFragmentBinding.sIncludes, ListOfPagesFragmentBinding.sViewsWithIds);
        this.listOfPagesContainer = (FrameLayout) mapBindings[2];
        this.rootLayout = (ConstraintLayout) mapBindings[0];
        this.rootLayout.setTag(null);
        this.pagesList = (RecyclerView) mapBindings[1];
        this.pagesList.setTag(null);
        this.setRootTag(view);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 4L;
        }
        this.requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean setVariable(final int variableId, final Object value) {
        switch (variableId) {
            default: {
                return false;
            }
            case 26: {
                this.setPagesViewModel((ListOfPagesFragment) value);
                return true;
            }
            case 30: {
                // The cast only checks that value is a List or null; the element type is not
                // checked.
                this.setPages((List<ListItem>) value);
                return true;
            }
        }
    }

    public final void setPagesViewModel(final ListOfPagesFragment pagesViewModel) {
        this.pagesViewModel = pagesViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 0x1L;
        }
        this.notifyPropertyChanged(26);
        super.requestRebind();
    }

    public final void setPages(final List<ListItem> pages) {
        this.pages = pages;
        synchronized (this) {
            this.mDirtyFlags |= 0x2L;
        }
        this.notifyPropertyChanged(30);
        super.requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Taken and cleared under the lock, so changes made during the pass land in the next
            // one.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        final ListOfPagesFragment pagesViewModel = this.pagesViewModel;
        final List<ListItem> pages = this.pages;
        // The divider is applied when the view model changes or on the full bind (0x5), the fixed
        // size only on the full bind (0x4), and the entries on any change (0x7). For example,
        // setPages alone leaves 0x2, so only setEntries runs, with the new list and the current
        // view model.
        if ((dirtyFlags & 0x5L) != 0x0L) {
            ViewBindings.addDividerDecoration(this.pagesList, pagesViewModel);
        }
        if ((dirtyFlags & 0x4L) != 0x0L) {
            ViewBindings.setFixedSize(this.pagesList);
        }
        if ((dirtyFlags & 0x7L) != 0x0L) {
            // Both pages and the view model may be null here and are passed as they are, with
            // item_page as the row layout.
            ViewBindings.setEntries(this.pagesList, pages, R.layout.item_page, pagesViewModel);
        }
    }

    public static ListOfPagesFragmentBinding inflate(final LayoutInflater layoutInflater) {
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }

    private static ListOfPagesFragmentBinding inflate(final LayoutInflater layoutInflater, final DataBindingComponent dataBindingComponent) {
        // Inflates with no parent, so the root gets no layout parameters from a container.
        return bind(layoutInflater.inflate(R.layout.fragment_list_of_pages, null, false), dataBindingComponent);
    }

    private static ListOfPagesFragmentBinding bind(final View view, final DataBindingComponent dataBindingComponent) {
        // The tag check confirms the view came from fragment_list_of_pages before its views are
        // cast by index. Any other tag, including null, throws with that tag in the message.
        if ("layout/fragment_list_of_pages_0".equals(view.getTag())) {
            return new ListOfPagesFragmentBinding(dataBindingComponent, view);
        }
        final StringBuilder sb = new StringBuilder("view tag isn't correct on view:");
        sb.append(view.getTag());
        throw new RuntimeException(sb.toString());
    }
}
