/*
 * Backs the comment text box as an observable, parcelable model, both for a new top-level comment
 * and for a reply box under a comment row. It does nothing until an adapter is set. After that,
 * onSendClick posts the text under either the post id from the adapter's callbacks or the parent
 * comment id. On success it wraps the saved comment in a new row marked pending and hands that row
 * to the adapter. The adapter holds the request's subscription under the parent comment id until
 * it completes or fails, and the sending flag blocks a second send meanwhile.
 */
package com.supapass.android.player.ui.listviewitem;

import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.BaseObservable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.view.View;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.kit.networking.APIClientRetrofitInterface;

import retrofit2.Response;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import unnamed.Comment;
import unnamed.CommentBody;
import unnamed.CommentEntryBinding;
import unnamed.FeedItemDetailFragment.CommentsAdapterCallbacks;
import unnamed.FeedItemDetailFragment.CommentsPagedRxAdapter;
import unnamed.SafeTextFilters;

/**
 * The text box for a new comment, on the post (parent comment id -1) or as a reply in a thread.
 * Properties: 36 text, 41 sending, 45 sendable.
 */
public class NewCommentEntryView extends BaseObservable implements Parcelable {
    /**
     * -1 stands for the post itself; any other value is the comment being answered.
     */
    private final int parentCommentId;
    /**
     * The depth given to the row built from a sent comment.
     */
    private final int depth;
    /**
     * Null for a box restored from a parcel.
     */
    private final CommentView parent;
    private String text;
    private boolean sending;
    private ColorStateList backgroundTint;
    private CommentsPagedRxAdapter adapter;

    /**
     * Sets up a comment entry's views: its text filter and the callbacks it reads colours from.
     */
    public static final Setup defaultSetup = new Setup();

    public static class Setup {
        public void init(Context context, CommentsAdapterCallbacks callbacks, CommentEntryBinding binding, boolean reply) {
            // Every typed character goes through the shared safe-text filter, which replaces any
            // filters the layout set.
            binding.editText.setFilters(new InputFilter[]{SafeTextFilters.getFilter()});
            // The layout binds to the adapter's callbacks here; CommentView.bind sets the entry
            // model on its binding separately.
            binding.setViewModel(callbacks);
        }
    }

    public void setAdapter(CommentsPagedRxAdapter adapter) {
        this.adapter = adapter;
    }

    public NewCommentEntryView(int parentCommentId, int depth, CommentView parent) {
        this.parentCommentId = parentCommentId;
        this.depth = depth;
        this.parent = parent;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        notifyPropertyChanged(36);
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
        // Sending changes both its own property and whether the text can be sent, so both are
        // announced.
        notifyPropertyChanged(41);
        notifyPropertyChanged(45);
    }

    public boolean isReplyToPost() {
        return parentCommentId == -1;
    }

    public ColorStateList getBackgroundTint() {
        return backgroundTint;
    }

    public void setBackgroundTint(ColorStateList backgroundTint) {
        this.backgroundTint = backgroundTint;
        // Refreshes every bound property, not just the tint.
        notifyChange();
    }

    /**
     * Text that is not blank can be sent, once, while no send is under way.
     */
    public boolean isSendable() {
        // For example, "  " trims to empty and cannot be sent, while " hi " can.
        return !sending && text != null && !text.trim().isEmpty();
    }

    /**
     * Sends the text as a comment on the post or a reply to the parent comment, and adds what the
     * server saved to the list.
     */
    public void onSendClick(View view) {
        // A tap while sending, on blank text, or before an adapter is set does nothing.
        if (!isSendable() || adapter == null) {
            return;
        }
        setSending(true);
        CommentBody body = new CommentBody();
        body.comment = text;
        APIClientRetrofitInterface api = SupaPassPlayerApplication.getInstance().getAppComponent().getApiClient();
        // Top-level comments go to the post's id from the adapter's callbacks; replies go to the
        // parent comment's id.
        Observable<Response<Comment>> request = isReplyToPost()
                ? api.postCommentRx(adapter.getCallbacks().getPostId(), body)
                : api.postReplyRx(parentCommentId, body);
        Subscription subscription = request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<Comment>>() {
                    @Override
                    public void onCompleted() {
                        // Frees the slot for this parent id, and clearing sending makes isSendable
                        // true again if any text remains.
                        adapter.removeReplySubscription(parentCommentId);
                        setSending(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        adapter.removeReplySubscription(parentCommentId);
                        // An error leaves the text in place, so it can be sent again.
                        setSending(false);
                    }

                    @Override
                    public void onNext(Response<Comment> response) {
                        // A response that failed or has no body leaves the text and adds no row.
                        if (response.isSuccessful() && response.body() != null) {
                            // The new row's parent id is null for a top-level comment.
                            CommentView sent = new CommentView(response.body(), depth, isReplyToPost() ? null : parentCommentId);
                            sent.setPending(true);
                            if (isReplyToPost()) {
                                adapter.setRootComment(sent);
                            } else {
                                adapter.addChildComment(parentCommentId, sent);
                            }
                            // The box is cleared only after the server has saved the comment.
                            setText("");
                        }
                    }
                });
        // Filed under the parent comment id, the same key the callbacks remove it with.
        adapter.putReplySubscription(parentCommentId, subscription);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match CREATOR; the parent row is not written.
        dest.writeInt(parentCommentId);
        dest.writeInt(depth);
        dest.writeString(text);
    }

    public static final Creator<NewCommentEntryView> CREATOR = new Creator<NewCommentEntryView>() {
        @Override
        public NewCommentEntryView createFromParcel(Parcel in) {
            // Reads the parent id, then the depth, in the order they were written; the parent row
            // comes back null, and the adapter stays unset until setAdapter.
            NewCommentEntryView entry = new NewCommentEntryView(in.readInt(), in.readInt(), null);
            entry.text = in.readString();
            return entry;
        }

        @Override
        public NewCommentEntryView[] newArray(int size) {
            return new NewCommentEntryView[size];
        }
    };
}
