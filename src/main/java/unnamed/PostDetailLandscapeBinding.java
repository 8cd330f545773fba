/*
 * Binds the landscape post-detail layout. It is rooted at a coordinator layout holding an app bar,
 * a scaling content frame, a video container, a list and an included post-top layout. It fills the
 * shared base with these views and passes null for the post-top container, which this layout
 * lacks. Its one variable, the feed item view model, is forwarded to the include on each pass
 * where that variable or the full bind is dirty, and the include's bindings then run in the same
 * pass.
 */
package unnamed;

import android.arch.lifecycle.LifecycleOwner;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.percent.PercentFrameLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.listviewitem.FeedItemViewModel;

public final class PostDetailLandscapeBinding extends FeedItemDetailBaseBinding {

    /**
     * Describes one include: include_post_top at index 2, inside the content wrapper at index 1.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(7);
    private static final SparseIntArray sViewsWithIds;
    /**
     * Dirty bits: 0x1 is a field change on the view model, 0x2 the view model and 0x4 the full
     * bind.
     */
    private long mDirtyFlags = -1L;

    static {
        PostDetailLandscapeBinding.sIncludes.setIncludes(1, new String[]{"include_post_top"}, new int[]{2}, new int[]{R.layout.include_post_top});
        sViewsWithIds = new SparseIntArray();
        PostDetailLandscapeBinding.sViewsWithIds.put(R.id.landscape_app_bar_layout, 3);
        PostDetailLandscapeBinding.sViewsWithIds.put(R.id.scale_content_wrapper, 4);
        PostDetailLandscapeBinding.sViewsWithIds.put(R.id.video_fragment_container, 5);
        PostDetailLandscapeBinding.sViewsWithIds.put(R.id.rv_feed_item_detail, 6);
    }

    public PostDetailLandscapeBinding(final DataBindingComponent dataBindingComponent, final View view) {
        // mapBindings runs inside the this(...) argument because the base constructor needs the
        // views and must be the first call.
        this(dataBindingComponent, view, mapBindings(dataBindingComponent, view, 7, PostDetailLandscapeBinding.sIncludes, PostDetailLandscapeBinding.sViewsWithIds));
    }

    private PostDetailLandscapeBinding(final DataBindingComponent dataBindingComponent, final View view, final Object[] bindings) {
        // Index 0 is the coordinator root and index 1 the content wrapper; the leading null fills
        // postTopContainer, which this layout does not have.
        super(dataBindingComponent, view, null, (FeedItemVideoBinding) bindings[2], (AppBarLayout) bindings[3], (CoordinatorLayout) bindings[0], (RecyclerView) bindings[6], (FrameLayout) bindings[1], (PercentFrameLayout) bindings[4], (FrameLayout) bindings[5]);
        // Clears the binding tags on the two views that carried them.
        this.coordinatorLayout.setTag(null);
        this.contentWrapper.setTag(null);
        this.setRootTag(view);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 4L;
        }
        // The include is invalidated as well, so a full rebind here also rebinds the post-top
        // views.
        this.includePostTop.invalidateAll();
        this.requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        return this.includePostTop.hasPendingBindings();
    }

    @Override
    public final boolean setVariable(final int variableId, final Object value) {
        // Only id 25 is accepted; setFeedItemViewModel is private, so this is the only way to set
        // the view model from outside.
        if (25 == variableId) {
            this.setFeedItemViewModel((FeedItemViewModel) value);
            return true;
        }
        return false;
    }

    private void setFeedItemViewModel(final FeedItemViewModel feedItemViewModel) {
        this.feedItemViewModel = feedItemViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 0x2L;
        }
        this.notifyPropertyChanged(25);
        super.requestRebind();
    }

    @Override
    public final void setLifecycleOwner(final LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        this.includePostTop.setLifecycleOwner(lifecycleOwner);
    }

    // Marks the binding dirty when an observed field changes.
    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default: {
                return false;
            }
            case 0: {
                return this.onChangeFeedItemViewModel(fieldId);
            }
        }
    }

    /**
     * Field id 0 sets bit 0x1 and reports a change; other field ids are ignored.
     */
    private boolean onChangeFeedItemViewModel(final int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }

    @Override
    protected final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        final FeedItemViewModel feedItemViewModel = this.feedItemViewModel;
        // Mask 0x6 is the view model bit plus the full-bind bit. For example, after
        // setVariable(25, vm) the flags are 0x2, so the include receives vm, and executeBindingsOn
        // then runs its pass.
        if ((dirtyFlags & 0x6L) != 0x0L) {
            this.includePostTop.setViewModel(feedItemViewModel);
        }
        executeBindingsOn(this.includePostTop);
    }
}
