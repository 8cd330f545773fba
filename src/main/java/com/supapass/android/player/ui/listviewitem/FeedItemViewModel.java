/*
 * Turns a feed post or a video into one parcelable model and binds it to three layouts: a feed
 * card, a search result row, and the top and body of the post's own screen. Each of the other two
 * create factories ends in the field-by-field one, which marks the item as a video. The post
 * factory then replaces that type and adds the poll lines and gallery images. Taps on the card or
 * the search row go through open, which checks access for items that are not free and then shows
 * the post's detail fragment, handing it this same model. The comment entry flag is worked out
 * when the detail screen binds, and it is kept across parceling with the other fields.
 */
package com.supapass.android.player.ui.listviewitem;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;
import com.supapass.kit.database.model.Video;

import java.util.ArrayList;
import java.util.Collection;

import unnamed.ActionBarCastActivity;
import unnamed.ArtistColours;
import unnamed.BundlesHost;
import unnamed.FeedItemBinding;
import unnamed.ItemVipPostBinding;
import unnamed.FeedItemDetailFragment;
import unnamed.FeedItemVideoBinding;
import unnamed.ImageInfo;
import unnamed.PollChoice;
import unnamed.Post;
import unnamed.SearchItemVideoBinding;
import unnamed.UiUtils;

/**
 * One post of the VIP feed as its card and its detail screen show it.
 */
public class FeedItemViewModel implements Parcelable {
    /**
     * The field-by-field factory sets this to the title.
     */
    private String username;
    /**
     * Worked out in the detail bind from the comments flag and sign-in state; false until then.
     */
    private boolean commentEntryVisible;
    private Integer postId;
    /**
     * Video unless the post factory replaced it; decides the play button and whether the detail
     * screen starts playing.
     */
    private Post.PostType postType;
    private String title;
    private String body;
    private String imageUrl;
    /**
     * Gallery image URLs for the collage, filled only from a post's images; starts empty rather
     * than null.
     */
    private ArrayList<String> images = new ArrayList<>();
    private String source;
    private String videoUrl;
    /**
     * In seconds, as the factory takes it.
     */
    private Long createdAt;
    private boolean freeTier;
    /**
     * Bundle names handed to the access check; null when the source had none.
     */
    private ArrayList<String> bundles;
    private boolean commentsEnabled;
    /**
     * Only set from outside; kept through parceling.
     */
    private Long resumePosition;

    /**
     * Sees a click on an item before it opens; true means it handled the click.
     */
    public interface ClickInterceptor {
        boolean onItemClicked(View view);
    }

    public static FeedItemViewModel create(Context context, Post post) {
        // A post with no body uses its question as the body text.
        String body = post.body != null ? post.body : post.question;
        // a poll's choices follow its question, a line each with its votes
        for (PollChoice choice : post.choices) {
            // The plural form follows the vote count: a choice "Yes" with 3 votes adds a line from
            // the feed_poll_choice plural for 3, with "Yes" and 3 as its arguments.
            body += "\n" + context.getResources().getQuantityString(R.plurals.feed_poll_choice, choice.votes, choice.text, choice.votes);
        }
        // The header image wins over the thumbnail, and Boolean.TRUE marks every post as free, so
        // open never runs the access check for a post.
        FeedItemViewModel viewModel = create(context, post.id, post.title,
                post.headerImage != null ? post.headerImage.url : post.thumbnail, post.source, post.url,
                body, post.createdAt, Boolean.TRUE,
                post.bundleUniqueNames, post.hasCommentsEnabled);
        // Set after the shared factory, which sets video, so that posts keep their own type.
        viewModel.postType = post.type;
        for (ImageInfo image : post.images) {
            viewModel.images.add(image.url);
        }
        return viewModel;
    }

    public static FeedItemViewModel create(Context context, Video video) {
        // Videos carry their own free flag, so a video that is not free goes through the access
        // check when it is opened.
        return create(context, video.id, video.title, video.thumbnail, video.source, video.url, video.body,
                video.createdAt, video.isFreeTier, video.bundleUniqueNames, video.commentsEnabled);
    }

    public static FeedItemViewModel create(Context context, Integer id, String title, String imageUrl,
                                           String videoSource, String videoUrl, String body, Long dateSeconds,
                                           Boolean freeTier, Collection<String> bundles, Boolean commentsEnabled) {
        FeedItemViewModel viewModel = new FeedItemViewModel();
        viewModel.postId = id;
        viewModel.postType = Post.PostType.video;
        viewModel.title = title;
        viewModel.username = title;
        viewModel.imageUrl = imageUrl;
        viewModel.source = videoSource;
        viewModel.videoUrl = videoUrl;
        viewModel.body = body;
        viewModel.createdAt = dateSeconds;
        // Null and false both count as not free; TRUE.equals avoids unboxing a null.
        viewModel.freeTier = Boolean.TRUE.equals(freeTier);
        // Copied into an ArrayList so writeStringList can parcel it; null stays null.
        viewModel.bundles = bundles != null ? new ArrayList<>(bundles) : null;
        // Null counts as comments off, in the same way as the free flag.
        viewModel.commentsEnabled = Boolean.TRUE.equals(commentsEnabled);
        return viewModel;
    }

    public Post.PostType getPostType() {
        return postType;
    }

    public Integer getPostId() {
        return postId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * "supapass" for the app's own streams, "youtube" for YouTube videos.
     */
    public String getSource() {
        return source;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getYouTubeId() {
        // Takes the v query parameter, otherwise the last path segment: a link with ?v=abc gives
        // abc, and a link ending in /abc also gives abc.
        Uri uri = Uri.parse(videoUrl);
        String id = uri.getQueryParameter("v");
        return id != null ? id : uri.getLastPathSegment();
    }

    public Long getResumePosition() {
        return resumePosition;
    }

    public void setResumePosition(Long resumePosition) {
        this.resumePosition = resumePosition;
    }

    public boolean hasCommentsPaging() {
        // Comments can be paged exactly when the item has comments enabled.
        return commentsEnabled;
    }

    /**
     * A card of the feed; a tap opens the post.
     */
    public void bind(ItemVipPostBinding binding, final BundlesHost host) {
        binding.setViewModel(this);
        // The card's postBottom holds the media views and postTop the text, as bindContent's
        // parameter types require.
        bindContent(binding.postBottom, binding.postTop);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(view, host);
            }
        });
        // Applies the new bindings at once rather than on the next frame, so a recycled card does
        // not briefly show old data.
        binding.executePendingBindings();
    }

    /**
     * A video among search results; a tap goes to the interceptor first, then opens the video.
     */
    public void bind(SearchItemVideoBinding binding, final BundlesHost host, final ClickInterceptor interceptor) {
        binding.titleView.setText(title);
        // With no URL, the image view keeps whatever it showed before.
        if (imageUrl != null) {
            Picasso.with(binding.ivImage.getContext()).load(imageUrl).into(binding.ivImage);
        }
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The interceptor must not be null here; if it returns true, the item does not
                // open.
                if (!interceptor.onItemClicked(view)) {
                    open(view, host);
                }
            }
        });
    }

    /**
     * The top and body of the post's own screen, with the comment entry for a signed-in user.
     */
    public void bind(View root, FeedItemVideoBinding top, FeedItemBinding bottom, Integer artistId,
                     String listHeader, ArtistColours colours) {
        // The entry shows only when comments are on and the user is signed in for this artist.
        commentEntryVisible = commentsEnabled && SupaPassPlayerApplication.getInstance().isSignedInForArtist(artistId);
        top.setViewModel(this);
        bottom.setFeedItem(this);
        bindContent(top, bottom);
        // Flushes the body's bindings at once; the top's bindings run on the next frame.
        bottom.executePendingBindings();
    }

    private void bindContent(FeedItemVideoBinding top, FeedItemBinding bottom) {
        // Only video posts show the play button.
        top.playButton.setVisibility(postType == Post.PostType.video ? View.VISIBLE : View.GONE);
        if (imageUrl != null) {
            Picasso.with(top.thumbnail.getContext()).load(imageUrl).into(top.thumbnail);
        }
        // Empty for videos and for posts without gallery images.
        top.collage.loadPhotos(images);
        bottom.bodyText.setText(body);
    }

    /**
     * Opens the post's screen, once the access check lets the user see an item that is not free.
     */
    private void open(View view, BundlesHost host) {
        ActionBarCastActivity activity = UiUtils.findActionBarCastActivity(view);
        // Opening needs the music player activity to host the fragment and a host for artist data;
        // otherwise the tap does nothing.
        if (!(activity instanceof MusicPlayerActivity) || host == null) {
            return;
        }
        // Free items skip the check; for any other item, a null result from the check stops the
        // screen from opening.
        if (!freeTier && SupaPassPlayerApplication.getInstance().checkVideoPlaybackAllowed(view, host.getArtistId(), postId, title, bundles) == null) {
            return;
        }
        FeedItemDetailFragment fragment = new FeedItemDetailFragment();
        fragment.setArtistId(host.getArtistId());
        fragment.setArtistJson(title);
        fragment.setArtistName(host.getSubtitle());
        // The colour is set only when the host has a bundle source.
        if (host.getBundleSource() != null) {
            fragment.setArtistPrimaryColour(host.getBundleSource().primaryColourString);
        }
        fragment.setFeedItemViewModel(this);
        // The detail screen starts playing only for video posts.
        fragment.setVideoAutoPlay(postType == Post.PostType.video);
        ((MusicPlayerActivity) activity).showFragment(fragment);
    }

    public String getUsername() {
        return username;
    }

    public boolean isCommentEntryVisible() {
        return commentEntryVisible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match CREATOR: each field is written and read back in the same sequence.
        dest.writeString(username);
        dest.writeInt(commentEntryVisible ? 1 : 0);
        dest.writeValue(postId);
        // The enum goes by name through writeValue so that a null survives; CREATOR turns the name
        // back into the enum with valueOf.
        dest.writeValue(postType != null ? postType.name() : null);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(imageUrl);
        dest.writeStringList(images);
        dest.writeString(source);
        dest.writeString(videoUrl);
        // Boxed fields go through writeValue so that null is kept apart from zero.
        dest.writeValue(createdAt);
        dest.writeInt(freeTier ? 1 : 0);
        dest.writeStringList(bundles);
        dest.writeInt(commentsEnabled ? 1 : 0);
        dest.writeValue(resumePosition);
    }

    public static final Creator<FeedItemViewModel> CREATOR = new Creator<FeedItemViewModel>() {
        @Override
        public FeedItemViewModel createFromParcel(Parcel in) {
            FeedItemViewModel viewModel = new FeedItemViewModel();
            viewModel.username = in.readString();
            viewModel.commentEntryVisible = in.readInt() != 0;
            viewModel.postId = (Integer) in.readValue(Integer.class.getClassLoader());
            String postType = (String) in.readValue(String.class.getClassLoader());
            viewModel.postType = postType != null ? Post.PostType.valueOf(postType) : null;
            viewModel.title = in.readString();
            viewModel.body = in.readString();
            viewModel.imageUrl = in.readString();
            viewModel.images = in.createStringArrayList();
            viewModel.source = in.readString();
            viewModel.videoUrl = in.readString();
            viewModel.createdAt = (Long) in.readValue(Long.class.getClassLoader());
            viewModel.freeTier = in.readInt() != 0;
            // createStringArrayList gives back null when a null list was written, so a missing
            // bundle list stays null.
            viewModel.bundles = in.createStringArrayList();
            viewModel.commentsEnabled = in.readInt() != 0;
            viewModel.resumePosition = (Long) in.readValue(Long.class.getClassLoader());
            return viewModel;
        }

        @Override
        public FeedItemViewModel[] newArray(int size) {
            return new FeedItemViewModel[size];
        }
    };
}
