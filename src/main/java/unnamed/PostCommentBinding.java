/*
 * Binds a comment row made of a root constraint layout, a username container and an included
 * comment entry layout, and forwards its two variables into that include. setCommentEntry also
 * observes the entry, so the entry's property changes mark the binding dirty. Both setters
 * schedule a rebind. Each pass sets the changed variables on the include, enables replies on the
 * full bind, and then runs the include's own bindings in the same pass.
 */
package unnamed;

import android.arch.lifecycle.LifecycleOwner;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.listviewitem.NewCommentEntryView;

public final class PostCommentBinding extends ViewDataBinding {
    /**
     * Describes one include: comment_entry at binding index 1, inside the root at index 0.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(3);
    private static final SparseIntArray sViewsWithIds;
    public final CommentEntryBinding commentEntryInclude;
    public final ConstraintLayout rootLayout;
    public final FrameLayout usernameContainer;
    /**
     * Dirty bits: 0x1 is the comment entry, 0x2 is a field change on the view model, 0x4 is the
     * view-model reference, and 0x8 is the first full bind. Starting at -1 keeps every bit set
     * until invalidateAll() narrows it.
     */
    private long mDirtyFlags = -1L;
    private NewCommentEntryView commentEntryView;
    private FeedItemDetailFragment.CommentsAdapterCallbacks viewModel;

    static {
        PostCommentBinding.sIncludes.setIncludes(0, new String[]{"comment_entry"}, new int[]{1}, new int[]{R.layout.comment_entry});
        sViewsWithIds = new SparseIntArray();
        PostCommentBinding.sViewsWithIds.put(R.id.username, 2);
    }

    public PostCommentBinding(final DataBindingComponent component, final View view) {
        // Two observable local fields, matching ids 0 and 1 handled in onFieldChange.
        super(component, view, 2);
        // Resolves the root, the included entry and the username container at indexes 0, 1 and 2.
        final Object[] mapBindings = mapBindings(component, view, 3, sIncludes, PostCommentBinding.sViewsWithIds);
        this.commentEntryInclude = (CommentEntryBinding) mapBindings[1];
        this.setContainedBinding(this.commentEntryInclude);
        this.rootLayout = (ConstraintLayout) mapBindings[0];
        this.rootLayout.setTag(null);
        this.usernameContainer = (FrameLayout) mapBindings[2];
        this.setRootTag(view);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Keeps only the full-bind bit 0x8, dropping other pending bits, and also invalidates
            // the include so it rebinds fully.
            this.mDirtyFlags = 8L;
        }
        this.commentEntryInclude.invalidateAll();
        this.requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        // Pending work in the include alone also counts as pending.
        return this.commentEntryInclude.hasPendingBindings();
    }

    @Override
    public final boolean setVariable(final int variableId, final Object value) {
        // Ids 35 and 39 match those the setters pass to notifyPropertyChanged; any other id
        // returns false.
        switch (variableId) {
            default: {
                return false;
            }
            case 35: {
                this.setCommentEntry((NewCommentEntryView) value);
                return true;
            }
            case 39: {
                this.setViewModel((FeedItemDetailFragment.CommentsAdapterCallbacks) value);
                return true;
            }
        }
    }

    public final void setCommentEntry(final NewCommentEntryView commentEntryView) {
        // Observed as local field 0, so property changes on the entry reach onChangeCommentEntry
        // through onFieldChange.
        this.updateRegistration(0, commentEntryView);
        this.commentEntryView = commentEntryView;
        synchronized (this) {
            this.mDirtyFlags |= 0x1L;
        }
        this.notifyPropertyChanged(35);
        super.requestRebind();
    }

    public final void setViewModel(final FeedItemDetailFragment.CommentsAdapterCallbacks viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            // Bit 0x4, together with the full bind (mask 0xC), makes executeBindings forward the
            // view model to the include.
            this.mDirtyFlags |= 0x4L;
        }
        this.notifyPropertyChanged(39);
        super.requestRebind();
    }

    @Override
    public final void setLifecycleOwner(final LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        this.commentEntryInclude.setLifecycleOwner(lifecycleOwner);
    }

    // Marks the binding dirty when an observed field changes.
    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the comment entry registered in setCommentEntry; local field 1 goes to
        // the view model handler.
        switch (localFieldId) {
            default: {
                return false;
            }
            case 1: {
                return this.onChangeViewModel(fieldId);
            }
            case 0: {
                return this.onChangeCommentEntry(fieldId);
            }
        }
    }

    /**
     * Field id 0 sets the entry bit 0x1, so the next pass sends the entry to the include again;
     * other field ids are ignored.
     */
    private boolean onChangeCommentEntry(final int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }

    private boolean onChangeViewModel(final int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 0x2L;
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
        final NewCommentEntryView commentEntryView = this.commentEntryView;
        final FeedItemDetailFragment.CommentsAdapterCallbacks viewModel = this.viewModel;
        // Mask 0x9 is the entry bit or the full bind, 0xC the view model bit or the full bind, and
        // 0x8 the full bind alone. For example, a property change on the entry gives 0x1, so only
        // setCommentEntry runs before the include executes.
        if ((dirtyFlags & 0x9L) != 0x0L) {
            this.commentEntryInclude.setCommentEntry(commentEntryView);
        }
        if ((dirtyFlags & 0xCL) != 0x0L) {
            this.commentEntryInclude.setViewModel(viewModel);
        }
        if ((dirtyFlags & 0x8L) != 0x0L) {
            // Replies are enabled on each full bind, and nothing in this binding turns them off.
            this.commentEntryInclude.setReplyEnabled(true);
        }
        // The variables are set on the include first, so its pass here sees the new values.
        executeBindingsOn(this.commentEntryInclude);
    }
}
