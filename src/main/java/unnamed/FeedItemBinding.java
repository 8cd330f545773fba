/*
 * Binds a feed item row: it holds the row's views, an included comment-entry binding, and three
 * variables (a comment entry, a feed item model and a comment adapter). Each setter sets a dirty
 * bit and requests a rebind. executeBindings later takes and clears those bits under the object
 * lock. It works out the username text and visibilities from whichever inputs changed, pushes only
 * the affected values to the views and the child binding, then runs the child's pending bindings.
 * Bit 16 marks a full refresh and sits in every mask tested, so invalidateAll redraws everything.
 */
package unnamed;

import android.arch.lifecycle.LifecycleOwner;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lopei.collageview.CollageView;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.listviewitem.FeedItemViewModel;
import com.supapass.android.player.ui.listviewitem.NewCommentEntryView;

public final class FeedItemBinding extends ViewDataBinding {
    /**
     * Sized for the nine binding slots that mapBindings fills for this layout.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(9);
    private static final SparseIntArray sViewsWithIds;
    public final CollageView collage;
    public final CommentEntryBinding commentEntryBinding;
    public final ImageView bodyImage;
    public final FrameLayout bodyImageContainer;
    private final LinearLayout contentLayout;
    private final ConstraintLayout rootLayout;
    public final TextView bodyText;
    public final TextView usernameText;
    public final FrameLayout headerContainer;

    static {
        // The comment_entry layout included inside the view at slot 3 (the root constraint layout)
        // yields a child binding stored at slot 4.
        sIncludes.setIncludes(3,
                new String[]{"comment_entry"},
                new int[]{4},
                new int[]{R.layout.comment_entry});
        // Views found by resource id go to slots 5 to 8; the other slots are filled from the
        // views' binding tags, which the constructor then clears.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tvBody, 5);
        sViewsWithIds.put(R.id.ivBodyImageGallerySingle, 6);
        sViewsWithIds.put(R.id.collageBodyImageGallery, 7);
        sViewsWithIds.put(R.id.username, 8);
    }

    /**
     * Starts with every bit set so nothing reads as clean before the first bind; invalidateAll in
     * the constructor then replaces it with 16.
     */
    private long dirtyFlags = -1L;
    private NewCommentEntryView commentEntry;
    private FeedItemViewModel feedItem;
    private FeedItemDetailFragment.CommentsPagedRxAdapter commentListener;

    public FeedItemBinding(DataBindingComponent bindingComponent, View root) {
        // Two observable local fields: 0 for commentEntry and 1 for feedItem, matching the cases
        // in onFieldChange.
        super(bindingComponent, root, 2);
        // Walks the view tree once; each cast below must match the layout's view at that slot or a
        // ClassCastException is thrown.
        final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.collage = (CollageView) bindings[7];
        this.commentEntryBinding = (CommentEntryBinding) bindings[4];
        // Registers the included binding as a child of this one, so its rebinds are driven from
        // here.
        setContainedBinding(this.commentEntryBinding);
        this.bodyImage = (ImageView) bindings[6];
        this.bodyImageContainer = (FrameLayout) bindings[2];
        // The binding tag has done its job once the slot is filled, so it is cleared.
        this.bodyImageContainer.setTag(null);
        this.contentLayout = (LinearLayout) bindings[0];
        this.contentLayout.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[3];
        this.rootLayout.setTag(null);
        this.bodyText = (TextView) bindings[5];
        this.usernameText = (TextView) bindings[1];
        this.usernameText.setTag(null);
        this.headerContainer = (FrameLayout) bindings[8];
        setRootTag(root);
        // Schedules the first full bind of this row and of the included binding.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 16 is part of every mask in executeBindings, so a full refresh recomputes and
            // rewrites every bound view and child variable.
            this.dirtyFlags = 16;
        }
        commentEntryBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            // Pending if this binding has dirty bits or the included child still has work of its
            // own.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return commentEntryBinding.hasPendingBindings();
    }

    @Override
    public final boolean setVariable(int variableId, Object value) {
        boolean variableSet = true;
        // Each known variable id goes to its typed setter, whose cast throws ClassCastException
        // for a value of the wrong type; unknown ids return false so the caller can tell the
        // variable is not in this layout.
        if (35 == variableId) {
            setCommentEntry((NewCommentEntryView) value);
        } else if (25 == variableId) {
            setFeedItem((FeedItemViewModel) value);
        } else if (17 == variableId) {
            setCommentListener((FeedItemDetailFragment.CommentsPagedRxAdapter) value);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public final void setCommentEntry(NewCommentEntryView commentEntry) {
        // Registered as observable local field 0 before it is stored, so its later changes arrive
        // through onFieldChange case 0.
        updateRegistration(0, commentEntry);
        this.commentEntry = commentEntry;
        synchronized (this) {
            // Bit 1 falls only in mask 0x11, so this change re-sends the model to the child
            // binding and leaves the other views alone.
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged(35);
        super.requestRebind();
    }

    public final NewCommentEntryView getCommentEntry() {
        return this.commentEntry;
    }

    public final void setFeedItem(FeedItemViewModel feedItem) {
        this.feedItem = feedItem;
        synchronized (this) {
            // Bit 4 selects the username text and the root layout's visibility (masks 0x14 and
            // 0x1c) but not the child's view model or the image container.
            this.dirtyFlags |= 4;
        }
        notifyPropertyChanged(25);
        super.requestRebind();
    }

    public final void setCommentListener(FeedItemDetailFragment.CommentsPagedRxAdapter commentListener) {
        this.commentListener = commentListener;
        synchronized (this) {
            // Bit 8 selects the child's view model and the image container's visibility (mask
            // 0x18) and, through mask 0x1c, the root layout's visibility.
            this.dirtyFlags |= 8;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }

    @Override
    public final void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarded so the included binding uses the same lifecycle owner.
        commentEntryBinding.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Routes observable callbacks by the local field index given at registration; any other
        // index reports no change.
        switch (localFieldId) {
            case 0:
                return onChangeCommentEntry(fieldId);
            case 1:
                return onChangeFeedItem(fieldId);
        }
        return false;
    }

    private boolean onChangeCommentEntry(int fieldId) {
        // Only field id 0 marks the entry dirty; other field ids return false and trigger no
        // rebind.
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 1;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeFeedItem(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    @Override
    protected final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Reads and resets the bits under the lock, so a setter racing with this pass marks
            // bits for the next pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        NewCommentEntryView commentEntry = this.commentEntry;
        FeedItemViewModel feedItem = this.feedItem;
        FeedItemDetailFragment.CommentsPagedRxAdapter commentListener = this.commentListener;
        FeedItemDetailFragment.CommentsAdapterCallbacks commentListenerViewModel = null;
        String feedItemUsername;
        int bodyImageContainerVisibility;
        int rootLayoutVisibility;
        // Example: after only setFeedItem the flags are 4; 4 & 0x1c is non-zero so this block
        // runs, 4 & 0x14 loads the username, and 4 & 0x18 is zero so the image container keeps the
        // default VISIBLE, which is then not applied.
        if ((dirtyFlags & 0x1cL) != 0L) {
            feedItemUsername = (dirtyFlags & 0x14L) != 0L && feedItem != null ? feedItem.getUsername() : null;
            if ((dirtyFlags & 0x18L) != 0L) {
                boolean hasCommentListener = commentListener != null;
                // Bits 0x100 and 0x80 record which way the null check went; the updates below do
                // not test them.
                dirtyFlags |= hasCommentListener ? 0x100L : 0x80L;
                if (commentListener != null) {
                    commentListenerViewModel = commentListener.getCallbacks();
                }
                // The image container shows only when a comment adapter is set; a null adapter
                // also leaves the child's view model null.
                bodyImageContainerVisibility = hasCommentListener ? View.VISIBLE : View.GONE;
            } else {
                bodyImageContainerVisibility = View.VISIBLE;
            }
            // A null feed item counts as comment entry hidden, so the root layout gets GONE.
            boolean commentEntryVisible = feedItem != null ? feedItem.isCommentEntryVisible() : false;
            dirtyFlags |= commentEntryVisible ? 0x40L : 0x20L;
            rootLayoutVisibility = commentEntryVisible ? View.VISIBLE : View.GONE;
        } else {
            commentListenerViewModel = null;
            feedItemUsername = null;
            bodyImageContainerVisibility = View.VISIBLE;
            rootLayoutVisibility = View.VISIBLE;
        }
        if ((dirtyFlags & 0x18L) != 0L) {
            // The child's view model and the image container's visibility change together,
            // whenever the adapter changes or on a full refresh.
            this.commentEntryBinding.setViewModel(commentListenerViewModel);
            this.bodyImageContainer.setVisibility(bodyImageContainerVisibility);
        }
        if ((dirtyFlags & 0x11L) != 0L)
            this.commentEntryBinding.setCommentEntry(commentEntry);
        if ((dirtyFlags & 0x1cL) != 0L)
            this.rootLayout.setVisibility(rootLayoutVisibility);
        if ((dirtyFlags & 0x14L) != 0L)
            TextViewBindingAdapter.setText(this.usernameText, feedItemUsername);
        // Runs after the child's variables are set, so it binds the new values in this same pass.
        executeBindingsOn(this.commentEntryBinding);
    }
}
