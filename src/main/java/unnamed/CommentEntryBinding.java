/*
 * Ties a reply entry model to three views taken from an array of root views: the edit text, a send
 * button and a progress bar. Text flows both ways. executeBindings() pushes the entry's text into
 * the edit text, and a text watcher attached on the first pass writes edits back through setText.
 * Property changes on the registered entry and calls to the setters only set dirty bits.
 * executeBindings() then recomputes each view property from the entry's sending, sendable and
 * reply-to state and from the view model's artist colours, and a send click goes back to the
 * entry's onSendClick.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.Converters;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.support.v7.widget.AppCompatImageButton;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.listviewitem.NewCommentEntryView;
import com.supapass.kit.ui.OnKeyPreImeAppCompatEditText;

/**
 * Binds the reply entry: edit text content, hint, tint and enabled state, the send button's
 * visibility, tint and click, and the sending progress bar. Dirty bits are 0x1 entry, 0x4 view
 * model, 0x8 with 0x20 entry field 36, 0x10 field 41, 0x20 field 45 and 0x40 first pass. Higher
 * bits exist only on the local copy in executeBindings().
 */
public final class CommentEntryBinding extends ViewDataBinding implements BindingClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    public final AppCompatImageButton sendButton;
    public final OnKeyPreImeAppCompatEditText editText;
    public final ProgressBar progressBar;

    /**
     * This is the reverse half of the text binding: it copies the edit text's current string into
     * the entry, and with no entry set the edit is dropped.
     */
    private InverseBindingListener textSyncListener = new InverseBindingListener() {
        @Override
        public final void onChange() {

            String editTextTextAnroidId = TextViewBindingAdapter.getTextString(editText);
            NewCommentEntryView commentEntry = CommentEntryBinding.this.commentEntry;

            boolean newCommentEntryNotNull = commentEntry != null;
            if (newCommentEntryNotNull) {

                commentEntry.setText(editTextTextAnroidId);
            }
        }
    };

    private NewCommentEntryView commentEntry;

    private FeedItemDetailFragment.CommentsAdapterCallbacks viewModel;

    private boolean replyEnabled;

    private long dirtyFlags = -1L;

    private final View.OnClickListener clickListener;

    /**
     * The layout has several root views. root[0] is handed to the superclass, while mapBindings
     * searches the whole array and setRootTag tags all of it. The single local field, id 0,
     * observes the entry.
     */
    public CommentEntryBinding(DataBindingComponent bindingComponent, View[] root) {
        super(bindingComponent, root[0], 1);

        Object[] views = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);

        this.sendButton = (AppCompatImageButton) views[1];
        this.sendButton.setTag(null);

        this.editText = (OnKeyPreImeAppCompatEditText) views[0];
        this.editText.setTag(null);

        this.progressBar = (ProgressBar) views[2];
        this.progressBar.setTag(null);

        setRootTag(root);

        // Must exist before invalidateAll() requests the first pass, which hands it to the send
        // button.
        this.clickListener = new BindingClickListener(this, 1);

        invalidateAll();
    }

    static {
        sIncludes = null;

        sViewsWithIds = null;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x40 lies in every mask of executeBindings(), so the next pass sets every view
            // property and attaches the text watcher again.
            dirtyFlags = 0x40;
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
        // Variable 28 is unboxed by the cast, so passing null for it throws a
        // NullPointerException.
        if (28 == variableId) {
            setReplyEnabled((boolean) variable);
        } else if (35 == variableId) {
            setCommentEntry((NewCommentEntryView) variable);
        } else if (39 == variableId) {
            setViewModel((FeedItemDetailFragment.CommentsAdapterCallbacks) variable);
        } else {
            return false;
        }
        return true;
    }

    /**
     * executeBindings() never reads this value, so no dirty bit is set and no rebind is requested.
     */
    public final void setReplyEnabled(boolean replyEnabled) {
        this.replyEnabled = replyEnabled;
    }

    public final void setCommentEntry(NewCommentEntryView commentEntry) {
        // Registering it as local field 0 makes the entry's property notifications reach
        // onFieldChange; the field is stored afterwards and the rebind comes last.
        updateRegistration(0, commentEntry);
        this.commentEntry = commentEntry;

        synchronized (this) {
            dirtyFlags |= 1;
        }
        notifyPropertyChanged(35);
        super.requestRebind();
    }

    public final NewCommentEntryView getCommentEntry() {
        return this.commentEntry;
    }

    public final void setViewModel(FeedItemDetailFragment.CommentsAdapterCallbacks viewModel) {

        this.viewModel = viewModel;

        synchronized (this) {
            // Bit 0x4 feeds only the 0x65 mask among the inner masks, so a new view model redoes
            // just the send button tint.
            dirtyFlags |= 4;
        }
        notifyPropertyChanged(39);
        super.requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeEntryState(fieldId);
        }
        return false;
    }

    /**
     * Field 0 reaches every entry-driven mask through bit 0x1. Field 36 redoes the text (0x49) and
     * the sendable state (0x65, 0x61). Field 41 redoes the sending state (0x51). Field 45 redoes
     * only the sendable state.
     */
    private boolean onChangeEntryState(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 36) {
            synchronized (this) {
                dirtyFlags |= 0x28;
            }
            return true;
        } else if (fieldId == 41) {
            synchronized (this) {
                dirtyFlags |= 0x10;
            }
            return true;
        } else if (fieldId == 45) {
            synchronized (this) {
                dirtyFlags |= 0x20;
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
            // Taking and zeroing the flags under the lock lets changes made during this pass
            // schedule a new one.
            this.dirtyFlags = 0;
        }
        NewCommentEntryView commentEntry = this.commentEntry;
        FeedItemDetailFragment.CommentsAdapterCallbacks viewModel = this.viewModel;
        String commentEntryGetElement1 = null;
        boolean commentEntryHasErrorEditTextEnabled = false;
        int commentEntryHasErrorEditTextVisibility = View.VISIBLE;
        String editTextAndroidStringCommentEtHintRep =

                null;
        boolean commentEntryIsLockedEditTextEnabled = false;
        ColorStateList commentEntryGetElement2AndroidViewMenuItemIconTintList = null;
        boolean commentEntryIsReplyTo = false;
        boolean commentEntryHasErrorEditTextEnabledSendButtonVisibility = false;
        boolean commentEntryIsSendable = false;
        if ((dirtyFlags & 0x7d) != 0) {
            if ((dirtyFlags & 0x49) != 0) {
                if (commentEntry != null) {
                    commentEntryGetElement1 = commentEntry.getText();
                }
            }
            if ((dirtyFlags & 0x51) != 0) {
                if (commentEntry != null) {
                    // Holds isSending(), which is false when there is no entry; the edit text is
                    // enabled exactly when this is false.
                    commentEntryIsLockedEditTextEnabled = commentEntry.isSending();
                }
                if ((dirtyFlags & 0x80) != 0) {
                    if (commentEntryIsLockedEditTextEnabled) {
                        dirtyFlags |= 0x40000;
                    } else {
                        dirtyFlags |= 0x20000;
                    }
                }
                // A missing entry is the case that hides the edit text and the send button.
                if (commentEntry == null) {
                    commentEntryHasErrorEditTextEnabledSendButtonVisibility = true;
                }
                // The entry-present branch sets 0x80, which lets the send button's sending value
                // be computed below; 0x100 marks the no-entry branch.
                if ((dirtyFlags & 0x51) != 0) {
                    if (commentEntryHasErrorEditTextEnabledSendButtonVisibility) {
                        dirtyFlags |= 0x100;
                        dirtyFlags |= 0x100000;
                    } else {
                        dirtyFlags |= 0x80;
                        dirtyFlags |= 0x80000;
                    }
                }
                if ((dirtyFlags & 0x41) != 0) {
                    if (commentEntryHasErrorEditTextEnabledSendButtonVisibility) {
                        dirtyFlags |= 0x10000;
                    } else {
                        dirtyFlags |= 0x8000;
                    }
                }

                commentEntryHasErrorEditTextEnabled = !commentEntryIsLockedEditTextEnabled;

                if ((dirtyFlags & 0x41) != 0) {
                    commentEntryHasErrorEditTextVisibility =
                            commentEntryHasErrorEditTextEnabledSendButtonVisibility ?
                                    android.view.View.GONE : android.view.View.VISIBLE;
                }
            }
            if ((dirtyFlags & 0x41) != 0) {
                if (commentEntry != null) {
                    commentEntryIsReplyTo = commentEntry.isReplyToPost();
                    commentEntryGetElement2AndroidViewMenuItemIconTintList =
                            commentEntry.getBackgroundTint();
                }
                if ((dirtyFlags & 0x41) != 0) {
                    if (commentEntryIsReplyTo) {
                        dirtyFlags |= 0x4000;
                    } else {
                        dirtyFlags |= 0x2000;
                    }
                }

                // With no entry, isReplyToPost stays false and the thread hint is used.
                editTextAndroidStringCommentEtHintRep =

                        commentEntryIsReplyTo ? this.editText.getResources().getString(R.string.comment_et_hint_reply_to_post) :
                                this.editText.getResources().getString(R.string.comment_et_hint_reply_to_thread);
            }
            if ((dirtyFlags & 0x65) != 0) {
                if (commentEntry != null) {
                    commentEntryIsSendable =
                            commentEntry.isSendable();
                }
                if ((dirtyFlags & 0x65) != 0) {
                    // 0x400 (sendable) is the only path that reads the view model's artist
                    // colours.
                    if (commentEntryIsSendable) {
                        dirtyFlags |= 0x400;
                    } else {
                        dirtyFlags |= 0x200;
                    }
                }
            }
        }
        int sendableProgressBarVisibility = View.VISIBLE;
        // Example: an entry that is sending gives INVISIBLE, which the send button takes, so the
        // button keeps its space while the progress bar shows; not sending gives VISIBLE.
        if ((dirtyFlags & 0x80) != 0) {
            sendableProgressBarVisibility =
                    commentEntryIsLockedEditTextEnabled ? android.view.View.INVISIBLE : android.view.View.VISIBLE;
        }
        Integer viewModelReplyColorColor = null;
        if ((dirtyFlags & 0x400) != 0) {
            ArtistColours artistColours = null;
            if (viewModel != null) {
                artistColours = viewModel.getArtistColours();
            }
            if (artistColours != null) {
                // A missing view model or colours object leaves this null, which safeUnbox later
                // turns into colour 0.
                viewModelReplyColorColor = artistColours.highlightColour;
            }
        }
        // the progress bar shows only while an existing entry is being sent
        int hasErrorEditTextVisibilityHasErrorSendButtonVisibilitySendable = View.VISIBLE;
        if ((dirtyFlags & 0x51) != 0) {
            boolean commentEntryNullOrEditTextEnabled = true;
            if (!commentEntryHasErrorEditTextEnabledSendButtonVisibility) {
                commentEntryNullOrEditTextEnabled = commentEntryHasErrorEditTextEnabled;
            }
            if ((dirtyFlags & 0x51) != 0) {

                dirtyFlags |= commentEntryNullOrEditTextEnabled ? 0x1000 : 0x800;
            }

            hasErrorEditTextVisibilityHasErrorSendButtonVisibilitySendable = commentEntryNullOrEditTextEnabled ? android.view.View.GONE : android.view.View.VISIBLE;
        }
        // Only 0x51 passes apply this value. GONE is used for no entry, otherwise the
        // sending-based value from above.
        int sendButtonVisibility = (dirtyFlags & 0x51) != 0
                ? commentEntryHasErrorEditTextEnabledSendButtonVisibility ? android.view.View.GONE : sendableProgressBarVisibility
                : 0;
        Integer viewModelReplyColorColorGetElement2AndroidViewMenuItemIconTintListSendView = null;
        if ((dirtyFlags & 0x65) != 0) {

            // A sendable entry uses the artist highlight colour. Otherwise the button gets the
            // value ThemeUtils.resolveColor gives for foreground_secondary, called with 0 as its
            // last argument.
            if (commentEntryIsSendable) {

                viewModelReplyColorColorGetElement2AndroidViewMenuItemIconTintListSendView = Integer.valueOf(safeUnbox(viewModelReplyColorColor));
            } else {
                viewModelReplyColorColorGetElement2AndroidViewMenuItemIconTintListSendView =
                        Integer.valueOf(ThemeUtils.resolveColor(getRoot().getContext(), R.attr.foreground_secondary, 0));
            }
        }
        if ((dirtyFlags & 0x65) != 0) {

            // setImageTintList exists on ImageView only from API 21, so older devices keep the
            // button's own tint.
            if (getBuildSdkInt() >= 21) {
                this.sendButton.setImageTintList(Converters.convertColorToColorStateList(safeUnbox(viewModelReplyColorColorGetElement2AndroidViewMenuItemIconTintListSendView)));
            }
        }
        if ((dirtyFlags & 0x51) != 0) {

            this.sendButton.setVisibility(sendButtonVisibility);
            this.editText.setEnabled(commentEntryHasErrorEditTextEnabled);
            this.progressBar.setVisibility(hasErrorEditTextVisibilityHasErrorSendButtonVisibilitySendable);
        }
        if ((dirtyFlags & 0x61) != 0) {

            // The listener stays attached and the sendable flag only decides whether the button is
            // clickable; with no entry it is not clickable.
            ViewBindingAdapter.setOnClick(this.sendButton, clickListener, commentEntryIsSendable);
        }
        if ((dirtyFlags & 0x41) != 0) {

            this.editText.setHint(editTextAndroidStringCommentEtHintRep);

            this.editText.setVisibility(commentEntryHasErrorEditTextVisibility);

            this.editText.setSupportBackgroundTintList(commentEntryGetElement2AndroidViewMenuItemIconTintList);
        }
        if ((dirtyFlags & 0x49) != 0) {

            // TextViewBindingAdapter.setText skips text equal to what is shown, so text written
            // back by textSyncListener does not loop back into the edit text.
            TextViewBindingAdapter.setText(this.editText, commentEntryGetElement1);
        }
        if ((dirtyFlags & 0x40) != 0) {

            // Only the after-change listener is given. Passes without 0x40 leave the already
            // attached watcher in place.
            TextViewBindingAdapter.setTextWatcher(this.editText, null, null, null, textSyncListener);
        }
    }

    @Override
    public final void onClick(int callbackId, View view) {

        // The field is read once into a local, so the null check and the call see the same entry;
        // a click with no entry does nothing.
        NewCommentEntryView commentEntry = this.commentEntry;

        boolean commentEntryNotNull = commentEntry != null;
        if (commentEntryNotNull) {

            commentEntry.onSendClick(view);
        }
    }
}
