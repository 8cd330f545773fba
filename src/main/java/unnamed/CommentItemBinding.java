/*
 * Fills one comment row from three variables: the comment view, the entry for replies, and the
 * paged adapter whose callbacks supply the session user id and artist colours. The row owns an
 * included comment entry binding. Invalidation, pending checks and the lifecycle owner all pass
 * through to it, and each pass forwards the entry and callbacks to it before running its bindings.
 * executeBindings() derives the row's text, indent and author colour, then chains the loading
 * state, reply count and shown reply count into the visibility of the load-replies text and its
 * progress bar. Tapping the load-replies text asks the comment view to load its replies.
 */
package unnamed;

import android.arch.lifecycle.LifecycleOwner;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatImageView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.listviewitem.CommentView;
import com.supapass.android.player.ui.listviewitem.NewCommentEntryView;
import com.supapass.android.player.ui.listviewitem.UserView;

/**
 * Binds one comment row: author name and colour, text, date, nesting indent and the
 * load-replies/progress pair. It also forwards the entry and callbacks into the included
 * comment_entry binding. Dirty bits are 0x1 entry, 0x2 and 0x8 comment data, 0x4 view, 0x10 view
 * field 14 and 0x20 first pass. Bits from 0x40 up are set only on the local copy in executeBindings() to record
 * branch results.
 */
public final class CommentItemBinding extends ViewDataBinding implements BindingClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    public final AppCompatImageView avatar;
    public final CommentEntryBinding commentEntryBinding;
    public final TextView dateText;
    public final TextView loadRepliesText;
    public final ProgressBar progressBar;
    public final ConstraintLayout root;
    public final TextView titleText;
    public final TextView userText;

    /**
     * Stored without updateRegistration, so only setCommentData() (bit 0x8) marks it dirty, not
     * changes inside it.
     */
    private FeedItemDetailFragment.CommentsPagedRxAdapter commentData;

    private CommentView commentView;

    private NewCommentEntryView commentEntry;

    /**
     * Starts as all ones. The constructor's invalidateAll() replaces it with 0x20, so the first pass
     * covers every mask.
     */
    private long dirtyFlags = -1L;

    private final View.OnClickListener loadRepliesClickListener;

    public CommentItemBinding(DataBindingComponent bindingComponent, View root) {
        // 3 matches the local field ids 0 to 2 handled in onFieldChange.
        super(bindingComponent, root, 3);

        // The 8 slots hold the root, the user, date and title texts, the load-replies text, the
        // progress bar, the include at index 6 and the avatar found by id.
        Object[] views =
                mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);

        this.loadRepliesText = (TextView) views[4];
        this.loadRepliesText.setTag(null);

        this.commentEntryBinding = (CommentEntryBinding) views[6];
        setContainedBinding(this.commentEntryBinding);

        this.avatar = (AppCompatImageView) views[7];

        this.root = (ConstraintLayout) views[0];
        this.root.setTag(null);

        this.progressBar = (ProgressBar) views[5];
        this.progressBar.setTag(null);

        this.dateText = (TextView) views[2];
        this.dateText.setTag(null);

        this.titleText = (TextView) views[3];
        this.titleText.setTag(null);

        this.userText = (TextView) views[1];
        this.userText.setTag(null);

        setRootTag(root);

        // Created before invalidateAll() so that the 0x20 pass in executeBindings() has a listener to attach.
        this.loadRepliesClickListener = new BindingClickListener(this, 1);

        invalidateAll();
    }

    static {
        // Slot 0, the root, holds one include, comment_entry, whose binding lands in views[6]; the
        // avatar is the only view looked up by id.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        sIncludes.setIncludes(0, new String[]{"comment_entry"}, new int[]{6},
                new int[]{R.layout.comment_entry});

        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.iv_avatar, 7);
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 32;
        }
        // The child is invalidated as well, so a full rebind also refreshes the entry views.
        commentEntryBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // Pending child bindings count as pending here, because the child runs as part of this
        // binding's pass.
        if (commentEntryBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        if (35 == variableId) {
            setCommentEntry((NewCommentEntryView) variable);
        } else if (2 == variableId) {
            setCommentData((FeedItemDetailFragment.CommentsPagedRxAdapter) variable);
        } else if (16 == variableId) {
            setCommentView((CommentView) variable);
        } else {
            return false;
        }
        return true;
    }

    public final void setCommentEntry(NewCommentEntryView commentEntry) {
        // As local field 0, the entry's notifications reach onChangeCommentEntry and set bit 0x1,
        // which forwards it to the child again.
        updateRegistration(0, commentEntry);
        this.commentEntry = commentEntry;

        synchronized (this) {
            dirtyFlags |= 1;
        }
        notifyPropertyChanged(35);
        super.requestRebind();
    }

    public final void setCommentData(FeedItemDetailFragment.CommentsPagedRxAdapter commentData) {
        this.commentData = commentData;

        synchronized (this) {
            // Bit 0x8 feeds the 0x2c and 0x28 masks: the callbacks, the author colour and the
            // child's view model.
            dirtyFlags |= 8;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    public final void setCommentView(CommentView commentView) {
        // As local field 2, field 14 of the comment view maps to bit 0x10, which re-runs only the
        // loading-state visibility (0x34).
        updateRegistration(2, commentView);
        this.commentView = commentView;

        synchronized (this) {
            dirtyFlags |= 4;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    public final void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passes the owner down so the included binding uses the same lifecycle.
        this.commentEntryBinding.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeCommentEntry(fieldId);
            case 1:
                return onChangeCommentData(fieldId);
            case 2:
                return onChangeCommentView(fieldId);
        }
        return false;
    }

    private boolean onChangeCommentEntry(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 1;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeCommentData(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeCommentView(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 4;
            }
            return true;
        } else if (fieldId == 14) {
            synchronized (this) {
                dirtyFlags |= 16;
            }
            return true;
        }
        return false;
    }

    @Override
    protected final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            // Zeroing under the lock lets a change made during this pass set fresh bits for the
            // next one.
            this.dirtyFlags = 0;
        }
        NewCommentEntryView commentEntry = this.commentEntry;
        FeedItemDetailFragment.CommentsPagedRxAdapter commentData = this.commentData;
        CommentView commentView = this.commentView;
        FeedItemDetailFragment.CommentsAdapterCallbacks commentDataCallbacks = null;
        Integer commentViewSessionUserId = null;
        // The callbacks are read on every 0x2c pass because the author colour and the child's view
        // model (0x28) both need them; a null adapter or null callbacks leave the session user id
        // null.
        if ((dirtyFlags & 0x2c) != 0) {
            if (commentData != null) {
                commentDataCallbacks = commentData.getCallbacks();
            }
            if (commentDataCallbacks != null) {
                commentViewSessionUserId = commentDataCallbacks.getSessionUserId();
            }
        }
        float commentViewNestDepth = 0;
        float commentViewNestIndent = 0;
        String commentViewTitle = null;
        boolean commentViewIsCollapsed = false;
        String loadRepliesAndroidStringTextLoadRepl = null;
        String dateViewAndroidStringTextTemp = null;
        int commentViewReplyCount = 0;
        if ((dirtyFlags & 0x3c) != 0) {
            if ((dirtyFlags & 0x24) != 0) {
                long commentViewCreated = 0;
                if (commentView != null) {
                    commentViewTitle = commentView.getText();
                    commentViewNestDepth = commentView.getDepth();
                    commentViewReplyCount = commentView.getReplyCount();
                    commentViewCreated = commentView.getCreatedAt();
                }
                // The count both picks the plural form and fills its placeholder; with no comment
                // view it is 0.
                loadRepliesAndroidStringTextLoadRepl = this.loadRepliesText.getResources().getQuantityString(R.plurals.tv_comment_load_replies, commentViewReplyCount, commentViewReplyCount);
                loadRepliesAndroidStringTextLoadRepl = this.loadRepliesText.getResources().getQuantityString(R.plurals.tv_comment_load_replies, commentViewReplyCount, commentViewReplyCount);
                // createdAt is passed as a long format argument and is 0 when there is no comment
                // view.
                dateViewAndroidStringTextTemp = this.dateText.getResources().getString(R.string.format_display_date_time, commentViewCreated);
                // Example: a depth of 2 with a 16px nesting indent gives 32px, which is applied as
                // both start and left padding.
                commentViewNestIndent

                        = this.root.getResources().getDimension(R.dimen.comment_nesting_indent)

                        * commentViewNestDepth;
            }
            if ((dirtyFlags & 0x34) != 0) {
                if (commentView != null) {
                    commentViewIsCollapsed = commentView.isLoadingReplies();
                }
                if ((dirtyFlags & 0x34) != 0) {
                    // The loading flag splits the path: 0x200 and 0x2000 when loading, 0x100 and
                    // 0x1000 when not; only the second pair lets the reply count be checked.
                    if (commentViewIsCollapsed) {
                        dirtyFlags |= 0x200;
                        dirtyFlags |= 0x2000;
                    } else {
                        dirtyFlags |= 0x100;
                        dirtyFlags |= 0x1000;
                    }
                }
            }
        }
        boolean commentSessionUserIsUser = false;
        UserView commentUser = null;
        String commentUserUsername = null;
        if ((dirtyFlags & 0x2c) != 0) {
            int commentViewId = 0;
            if (commentView != null) {
                // With no comment view, the user is null, the author id stays 0 and the name stays
                // null.
                commentUser = commentView.getUser();
            }
            if ((dirtyFlags & 0x2c) != 0) {
                if ((dirtyFlags & 0x24) != 0) {
                    if (commentUser != null) {
                        commentUserUsername = commentUser.getUsername();
                    }
                }
            }
            if (commentUser != null) {
                commentViewId = commentUser.getId();
            }
            if (commentViewSessionUserId != null) {
                // The comparison is true only when a session id is present and equals the author's
                // id, for example 42 and 42; otherwise it is false.
                commentSessionUserIsUser = commentViewSessionUserId.equals(commentViewId);
            }
            if ((dirtyFlags & 0x2c) != 0) {
                if (commentSessionUserIsUser) {
                    dirtyFlags |= 0x800;
                } else {
                    dirtyFlags |= 0x400;
                }
            }
        }
        Integer artistColoursHighlightColor = null;
        // Only a pass for the user's own comment (0x800) reads the artist colours; missing
        // callbacks or colours leave the value null, and safeUnbox then gives 0.
        if ((dirtyFlags & 0x800) != 0) {
            ArtistColours artistColours = null;
            if (commentDataCallbacks != null) {
                artistColours = commentDataCallbacks.getArtistColours();
            }
            if (artistColours != null) {
                artistColoursHighlightColor = artistColours.highlightColour;
            }
        }
        boolean commentViewReplyCountGt0 = false;
        if ((dirtyFlags & 0x1100) != 0) {
            if (commentView != null) {
                // The count is read again because a pass driven only by field 14 (0x10) skips the
                // 0x24 block that would have set it.
                commentViewReplyCount = commentView.getReplyCount();
            }
            commentViewReplyCountGt0 = commentViewReplyCount > 0;
            if ((dirtyFlags & 0x1100) != 0) {
                if (commentViewReplyCountGt0) {
                    dirtyFlags |= 0x80;
                } else {
                    dirtyFlags |= 0x40;
                }
            }
        }
        // the session user's own name is drawn in the artist's highlight colour
        int commentSessionUserIsUserViewHighlightColorViewF = 0;
        if ((dirtyFlags & 0x2c) != 0) {
            if (commentSessionUserIsUser) {
                commentSessionUserIsUserViewHighlightColorViewF = safeUnbox(artistColoursHighlightColor);
            } else {
                commentSessionUserIsUserViewHighlightColorViewF =
                        ThemeUtils.resolveColor(getRoot().getContext(), R.attr.foreground_primary, 0);
            }
            commentSessionUserIsUserViewHighlightColorViewF =
                    ViewDataBinding.safeUnbox(Integer.valueOf(commentSessionUserIsUserViewHighlightColorViewF));
        }
        boolean naimplyHasRepliesClosedRepliesView = false;
        if ((dirtyFlags & 0x80) != 0) {
            int commentViewShownReplyCount = 0;
            if (commentView != null) {
                // Only a row with replies reaches this point, through bit 0x80.
                commentViewShownReplyCount = commentView.getShownReplyCount();
            }
            naimplyHasRepliesClosedRepliesView = commentViewShownReplyCount == 0;
        }
        // the load-replies text is offered only while replies exist and none are shown yet
        int hasRepliesLoadRepliesTextVisibility = View.VISIBLE;
        int hasRepliesProgressBarVisibility = View.VISIBLE;
        if ((dirtyFlags & 0x1100) != 0) {
            // With no replies the flag is forced false, whatever the shown count.
            if (!commentViewReplyCountGt0) {
                naimplyHasRepliesClosedRepliesView = false;
            }
            if ((dirtyFlags & 0x1100) != 0) {
                if ((dirtyFlags & 0x1000) != 0) {
                    if (naimplyHasRepliesClosedRepliesView) {
                        dirtyFlags |= 0x8000;
                    } else {
                        dirtyFlags |= 0x4000;
                    }
                }
                if ((dirtyFlags & 0x100) != 0) {
                    if (naimplyHasRepliesClosedRepliesView) {
                        dirtyFlags |= 0x20000;
                    } else {
                        dirtyFlags |= 0x10000;
                    }
                }
            }
            // While not loading, the bar is INVISIBLE when the load-replies text is offered, so it
            // keeps its space, and GONE otherwise.
            hasRepliesProgressBarVisibility =
                    (dirtyFlags & 0x1000) != 0 ? naimplyHasRepliesClosedRepliesView ?
                            android.view.View.INVISIBLE : android.view.View.GONE :
                            0;
            hasRepliesLoadRepliesTextVisibility =

                    (dirtyFlags & 0x100) != 0 ? naimplyHasRepliesClosedRepliesView ?
                            android.view.View.VISIBLE :
                            android.view.View.GONE :
                            0;
        }
        // Loading overrides both: the text becomes INVISIBLE and the bar stays at 0 (VISIBLE).
        // Example, not loading with 3 replies and none shown: text VISIBLE, bar INVISIBLE. With 2
        // shown, or with 0 replies, both are GONE.
        int commentViewIsCollapsedLoadRepliesTextVisi = hasRepliesLoadRepliesTextVisibility;
        int commentViewIsCollapsedProgressBarVisibili = 0;
        if ((dirtyFlags & 0x34) != 0) {
            if (commentViewIsCollapsed) {
                commentViewIsCollapsedLoadRepliesTextVisi = android.view.View.INVISIBLE;
            }
            if (!commentViewIsCollapsed) {
                commentViewIsCollapsedProgressBarVisibili =
                        hasRepliesProgressBarVisibility;
            }
        }
        if ((dirtyFlags & 0x24) != 0) {
            TextViewBindingAdapter.setText(this.loadRepliesText, loadRepliesAndroidStringTextLoadRepl);

            ViewBindingAdapter.setPaddingStart(this.root, commentViewNestIndent);
            ViewBindingAdapter.setPaddingLeft(this.root, commentViewNestIndent);


            TextViewBindingAdapter.setText(this.dateText, dateViewAndroidStringTextTemp);
            TextViewBindingAdapter.setText(this.titleText, commentViewTitle);
            TextViewBindingAdapter.setText(this.userText, commentUserUsername);
        }
        if ((dirtyFlags & 0x34) != 0) {
            this.loadRepliesText.setVisibility(commentViewIsCollapsedLoadRepliesTextVisi);
            this.progressBar.setVisibility(commentViewIsCollapsedProgressBarVisibili);
        }
        if ((dirtyFlags & 0x20) != 0) {
            // Attached only on a full invalidate pass, since the listener never changes.
            this.loadRepliesText.setOnClickListener(this.loadRepliesClickListener);
        }

        if ((dirtyFlags & 0x21) != 0) {
            // The entry is forwarded before executeBindingsOn, so the child's pass sees it; the
            // child's setter sets its own dirty bits.
            this.commentEntryBinding.setCommentEntry(commentEntry);
        }
        if ((dirtyFlags & 0x28) != 0) {
            this.commentEntryBinding.setViewModel(commentDataCallbacks);
        }

        if ((dirtyFlags & 0x2c) != 0) {
            this.userText.setTextColor(commentSessionUserIsUserViewHighlightColorViewF);
        }
        // Runs the child's pending bindings last, after the child has received the entry and the
        // view model.
        executeBindingsOn(this.commentEntryBinding);
    }

    @Override
    public final void onClick(int callbackId, View view) {

        // A tap with no comment view does nothing.
        CommentView commentView = this.commentView;

        boolean commentViewNotNull = commentView != null;
        if (commentViewNotNull) {

            commentView.loadReplies();
        }
    }
}
