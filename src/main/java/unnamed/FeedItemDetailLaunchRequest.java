/*
 * Collects the settings for a video's detail screen through setters and copies them into a new
 * FeedItemDetailFragment. Fields that were never set pass on as null, or as false for autoPlay.
 */
package unnamed;

import com.supapass.android.player.ui.listviewitem.FeedItemViewModel;

/**
 * What a video's detail screen is opened with.
 */
public final class FeedItemDetailLaunchRequest {
    private Integer artistId;
    private String listHeader;
    private String artistName;
    private String artistInfo;
    private FeedItemViewModel feedItem;
    private boolean autoPlay;

    public void setArtistId(Integer artistId) {
        this.artistId = artistId;
    }

    public void setListHeader(String listHeader) {
        this.listHeader = listHeader;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    /**
     * The artist's primary colour.
     */
    public void setArtistInfo(String artistInfo) {
        this.artistInfo = artistInfo;
    }

    public void setFeedItem(FeedItemViewModel feedItem) {
        this.feedItem = feedItem;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The detail screen set up with this request.
     */
    public FeedItemDetailFragment createFragment() {
        // Each call builds a new fragment, so one request can open the screen more than once.
        FeedItemDetailFragment fragment = new FeedItemDetailFragment();
        fragment.setArtistId(artistId);
        // The list header is handed to the fragment as its artist JSON.
        fragment.setArtistJson(listHeader);
        fragment.setArtistName(artistName);
        fragment.setArtistPrimaryColour(artistInfo);
        fragment.setFeedItemViewModel(feedItem);
        fragment.setVideoAutoPlay(autoPlay);
        return fragment;
    }
}
