/*
 * Holds one comment row as an observable, parcelable model: the server's comment, how deep it is
 * nested, its parent id, a user model for its author, and a reply box one level deeper. The paged
 * comments adapter hands itself over through bind. Only after that can loadReplies fetch a page of
 * replies, which the adapter then inserts below this row. The adapter keeps a subscription for
 * each comment id, and while one exists a second load for the same comment is ignored.
 * writeToParcel stores the comment's fields and the row state in a fixed order, and CREATOR reads
 * them back in that same order.
 */
package com.supapass.android.player.ui.listviewitem;

import android.content.Context;
import android.databinding.BaseObservable;
import android.os.Parcel;
import android.os.Parcelable;

import com.supapass.android.player.SupaPassPlayerApplication;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import unnamed.Comment;
import unnamed.CommentItemBinding;
import unnamed.CommentsPage;
import unnamed.FeedItemDetailFragment.CommentsPagedRxAdapter;

/**
 * One comment row: the comment, its author, how deep it is nested and whether its replies are
 * loading. Property 14 is the loading state.
 */
public class CommentView extends BaseObservable implements Parcelable {
    /**
     * The server's comment; decrementChildren changes its reply count in place, and its fields are
     * what writeToParcel stores.
     */
    private final Comment comment;
    /**
     * The reply box sits one level deeper, so a reply typed under a depth-2 comment becomes a
     * depth-3 row.
     */
    private final int depth;
    /**
     * Null for a top-level comment on the post; boxed so that writeValue can parcel the null.
     */
    private final Integer parentCommentId;
    private final UserView user;
    private boolean loadingReplies;
    /**
     * Replies fetched so far, used as the offset of the next page; after two loads of five it is
     * 10, so the next request starts at 10.
     */
    private int shownReplyCount;
    /**
     * Made once for each row, with this row as its parent, so text typed into it outlives
     * rebinding and is parceled with the row.
     */
    private final NewCommentEntryView replyEntry;
    private boolean pending;
    /**
     * Null until the row is first bound, and loadReplies does nothing while it is null.
     */
    private CommentsPagedRxAdapter adapter;

    /**
     * Sets up a comment row's views when its holder is made.
     */
    public static final Setup defaultSetup = new Setup();

    public static class Setup {
        public void init(Context context, CommentsPagedRxAdapter adapter, CommentItemBinding binding) {
            // Sets up the nested reply box as a reply entry, with the adapter's callbacks as its
            // binding model.
            NewCommentEntryView.defaultSetup.init(context, adapter.getCallbacks(), binding.commentEntryBinding, true);
        }
    }

    public CommentView(Comment comment, int depth, Integer parentCommentId) {
        this.comment = comment;
        this.depth = depth;
        this.parentCommentId = parentCommentId;
        this.user = new UserView(comment.getUid(), comment.getUsername());
        // The reply box posts under this comment's id, one level deeper than this row.
        this.replyEntry = new NewCommentEntryView(comment.getId(), depth + 1, this);
    }

    public int getCommentId() {
        return comment.getId();
    }

    public int getDepth() {
        return depth;
    }

    public void decrementChildren() {
        // Lowers the count that getReplyCount reports by one, in place on the comment object.
        comment.children--;
    }

    public NewCommentEntryView getReplyEntry() {
        return replyEntry;
    }

    /**
     * True for a comment this user sent from this screen.
     */
    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void bind(CommentsPagedRxAdapter adapter, CommentItemBinding binding) {
        this.adapter = adapter;
        // The reply box needs the adapter to send and to insert what it sends, so it gets the same
        // one as this row.
        replyEntry.setAdapter(adapter);
        binding.setCommentEntry(replyEntry);
    }

    public String getText() {
        return comment.getContent();
    }

    public int getReplyCount() {
        return comment.getChildren();
    }

    /**
     * In milliseconds, as the row formats it; the comment carries seconds, as the API gives them.
     */
    public long getCreatedAt() {
        // For example, 90 seconds becomes 90000 milliseconds.
        return comment.getCreated() * 1000;
    }

    public UserView getUser() {
        return user;
    }

    public boolean isLoadingReplies() {
        return loadingReplies;
    }

    public void setLoadingReplies(boolean loadingReplies) {
        this.loadingReplies = loadingReplies;
        // Announces only the loading property, so bound views that read isLoadingReplies refresh
        // without a full rebind.
        notifyPropertyChanged(14);
    }

    public int getShownReplyCount() {
        return shownReplyCount;
    }

    /**
     * Loads the next replies, five at a time, and inserts them under this comment.
     */
    public void loadReplies() {
        final int commentId = getCommentId();
        // No adapter means the row was never bound; an existing subscription for this id means a
        // page is already loading, so a second tap starts no new request.
        if (adapter == null || adapter.hasChildSubscription(commentId)) {
            return;
        }
        setLoadingReplies(true);
        // Asks for up to five replies starting at shownReplyCount on an IO thread, handles the
        // results on the main thread, and files the subscription under this comment id.
        adapter.putChildSubscription(commentId, SupaPassPlayerApplication.getInstance().getAppComponent().getApiClient()
                .getCommentRepliesRx(commentId, shownReplyCount, 5)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<CommentsPage>>() {
                    @Override
                    public void onCompleted() {
                        // Dropping the subscription lets a later loadReplies call go ahead.
                        adapter.removeChildSubscription(commentId);
                        setLoadingReplies(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error ends the load the same way completion does, so the row can be
                        // tried again.
                        adapter.removeChildSubscription(commentId);
                        setLoadingReplies(false);
                    }

                    @Override
                    public void onNext(Response<CommentsPage> response) {
                        List<CommentView> replies = new ArrayList<>();
                        // A response with no body adds no rows but still refreshes the row.
                        if (response.body() != null) {
                            for (Comment reply : response.body().getItems()) {
                                CommentView replyView = adapter.buildCommentView(reply, CommentView.this);
                                // The adapter may return null for a reply; that reply is skipped
                                // and not counted.
                                if (replyView != null) {
                                    replies.add(replyView);
                                }
                            }
                        }
                        // Counts only the replies actually added, so the next page's offset
                        // follows what is shown.
                        shownReplyCount += replies.size();
                        adapter.addChildComments(CommentView.this, replies);
                        // Refreshes every bound property, since the shown reply count changed.
                        notifyChange();
                    }
                }));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match CREATOR: eight comment fields, then depth, parent id, shown count,
        // pending flag and reply text.
        dest.writeInt(comment.id);
        dest.writeInt(comment.nid);
        dest.writeInt(comment.pid);
        dest.writeInt(comment.uid);
        dest.writeString(comment.username);
        dest.writeString(comment.content);
        dest.writeInt(comment.children);
        dest.writeLong(comment.created);
        dest.writeInt(depth);
        // writeValue keeps a null parent id apart from any number.
        dest.writeValue(parentCommentId);
        dest.writeInt(shownReplyCount);
        dest.writeInt(pending ? 1 : 0);
        dest.writeString(replyEntry.getText());
    }

    public static final Creator<CommentView> CREATOR = new Creator<CommentView>() {
        @Override
        public CommentView createFromParcel(Parcel in) {
            Comment comment = new Comment();
            comment.id = in.readInt();
            comment.nid = in.readInt();
            comment.pid = in.readInt();
            comment.uid = in.readInt();
            comment.username = in.readString();
            comment.content = in.readString();
            comment.children = in.readInt();
            comment.created = in.readLong();
            // Arguments are evaluated left to right, so depth is read before the parent id, as
            // they were written.
            CommentView commentView = new CommentView(comment, in.readInt(), (Integer) in.readValue(Integer.class.getClassLoader()));
            commentView.shownReplyCount = in.readInt();
            commentView.pending = in.readInt() != 0;
            // Puts back the typed reply text after the constructor made a new, empty reply box.
            commentView.replyEntry.setText(in.readString());
            return commentView;
        }

        @Override
        public CommentView[] newArray(int size) {
            return new CommentView[size];
        }
    };
}
