/*
 * Joins two included post layouts and gives both of them the same feed item view model.
 * setViewModel marks bit 4, invalidateAll marks bit 8 and also invalidates both children, and a
 * change reported by either child marks bit 1 or 2 through onFieldChange. Each pass passes the
 * view model down when bit 4 or 8 is set, then always runs the children's own pending bindings.
 * The lifecycle owner, pending state and invalidation are kept in step across all three bindings.
 */
package unnamed;

import android.arch.lifecycle.LifecycleOwner;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.percent.PercentFrameLayout;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.listviewitem.FeedItemViewModel;

public final class ItemVipPostBinding extends ViewDataBinding {

    /**
     * 5 is the same slot count later passed to mapBindings.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(5);

    private static final SparseIntArray sViewsWithIds;

    static {
        // Both includes sit inside slot 1, the content layout, and take slots 2 and 3 with
        // bindings built from the two listed layouts.
        sIncludes.setIncludes(1, new String[]{"include_post_top", "include_post_bottom"},
                new int[]{2, 3}, new int[]{R.layout.include_post_top, R.layout.include_post_bottom});
        sViewsWithIds = new SparseIntArray();
        // The card has no binding expression and is found by id into slot 4.
        sViewsWithIds.put(R.id.card, 4);
    }

    private long dirtyFlags = -1;

    public final CardView cardView;

    public final FeedItemBinding postTop;

    public final FeedItemVideoBinding postBottom;

    private final PercentFrameLayout rootLayout;

    private final LinearLayout contentLayout;

    private FeedItemViewModel viewModel;

    public ItemVipPostBinding(DataBindingComponent bindingComponent, View root) {
        // The 2 is the number of local observed fields and matches the two cases in onFieldChange.
        super(bindingComponent, root, 2);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.cardView = (CardView) bindings[4];
        this.postTop = (FeedItemBinding) bindings[3];
        // Registers each included binding as contained in this one before the root tag is set.
        setContainedBinding(this.postTop);
        this.postBottom = (FeedItemVideoBinding) bindings[2];
        setContainedBinding(this.postBottom);
        this.rootLayout = (PercentFrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.contentLayout = (LinearLayout) bindings[1];
        this.contentLayout.setTag(null);
        setRootTag(root);


        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 8;
        }
        // The children are invalidated as well, so a full rebind also refreshes every view inside
        // the includes.
        this.postBottom.invalidateAll();
        this.postTop.invalidateAll();
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            // Reports pending work if this binding or either child has any, checking this
            // binding's own flags first under the lock.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        if (this.postBottom.hasPendingBindings()) {
            return true;
        }
        if (this.postTop.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean setVariable(final int variableId, final Object variable) {
        boolean variableSet = true;
        if (25 == variableId) {
            setViewModel((FeedItemViewModel) variable);
        } else {
            variableSet = false;
        }

        return variableSet;
    }

    public final void setViewModel(final FeedItemViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            dirtyFlags |= 4;
        }
        notifyPropertyChanged(25);
        super.requestRebind();
    }

    @Override
    public final void setLifecycleOwner(final LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passes the same lifecycle owner to both includes, so they observe under the same owner
        // as this binding.
        this.postBottom.setLifecycleOwner(lifecycleOwner);
        this.postTop.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the top include and 1 the bottom one, matching the two observed fields
        // declared in the constructor; any other id is ignored.
        switch (localFieldId) {
            case 0:
                return onPostTopChanged(fieldId);
            case 1:
                return onPostBottomChanged(fieldId);
        }
        return false;
    }

    private boolean onPostTopChanged(final int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    // Bit 1 is outside mask 12, so it only marks this binding as pending; the
                    // child's own update then runs through executeBindingsOn.
                    dirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onPostBottomChanged(final int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected final void executeBindings() {
        long sDirtyFlags;
        synchronized (this) {
            sDirtyFlags = dirtyFlags;
            dirtyFlags = 0;
        }
        final FeedItemViewModel viewModel = this.viewModel;

        // 12 is bits 4 and 8: a new view model or a full rebind sends the same model to both
        // includes.
        if ((sDirtyFlags & 12) != 0) {
            this.postTop.setFeedItem(viewModel);
            this.postBottom.setViewModel(viewModel);
        }
        // Each child's pending bindings run in this same pass, whether or not a view model was
        // passed down just now.
        executeBindingsOn(this.postBottom);
        executeBindingsOn(this.postTop);
    }

}
