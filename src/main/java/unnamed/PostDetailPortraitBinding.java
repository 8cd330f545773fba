/*
 * Binds the portrait post-detail layout: a linear root holding a post-top container with an
 * included post-top layout, a video container and a list. It passes null to the shared base for
 * the app bar, coordinator, content wrapper and scaling frame. Like the landscape binding, it
 * forwards the feed item view model to the include whenever that variable or the full bind is
 * dirty. It then runs the include's bindings in the same pass.
 */
package unnamed;

import android.arch.lifecycle.LifecycleOwner;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.listviewitem.FeedItemViewModel;

public final class PostDetailPortraitBinding extends FeedItemDetailBaseBinding {

    /**
     * Describes the post-top include at index 2, inside the container at index 1.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(5);
    private static final SparseIntArray sViewsWithIds;
    /**
     * Declared here because the base has no field for a linear root.
     */
    private final LinearLayout rootLayout;
    /**
     * Dirty bits as in the landscape binding: 0x1 is a field change, 0x2 the view model and 0x4
     * the full bind.
     */
    private long mDirtyFlags = -1L;

    static {
        PostDetailPortraitBinding.sIncludes.setIncludes(1, new String[]{"include_post_top"}, new int[]{2}, new int[]{R.layout.include_post_top});
        sViewsWithIds = new SparseIntArray();
        PostDetailPortraitBinding.sViewsWithIds.put(R.id.video_fragment_container, 3);
        PostDetailPortraitBinding.sViewsWithIds.put(R.id.rv_feed_item_detail, 4);
    }

    public PostDetailPortraitBinding(final DataBindingComponent dataBindingComponent, final View view) {
        this(dataBindingComponent, view, mapBindings(dataBindingComponent, view, 5, PostDetailPortraitBinding.sIncludes, PostDetailPortraitBinding.sViewsWithIds));
    }

    private PostDetailPortraitBinding(final DataBindingComponent dataBindingComponent, final View view, final Object[] bindings) {
        // Arguments follow the base constructor's order: post-top container at index 1, include at
        // 2, list at 4 and video container at 3.
        super(dataBindingComponent, view, (FrameLayout) bindings[1], (FeedItemVideoBinding) bindings[2], null, null, (RecyclerView) bindings[4], null, null, (FrameLayout) bindings[3]);
        this.postTopContainer.setTag(null);
        // Assigned after the super call because rootLayout is declared in this class, not in the
        // base.
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.setRootTag(view);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 4L;
        }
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
        // Only id 25 reaches the private setter; any other id returns false.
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
        // The mask 0x6 works as in the landscape binding, and a null view model is still forwarded
        // to the include.
        if ((dirtyFlags & 0x6L) != 0x0L) {
            this.includePostTop.setViewModel(feedItemViewModel);
        }
        executeBindingsOn(this.includePostTop);
    }
}
