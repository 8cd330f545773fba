/*
 * Holds references to the views of a feed screen layout (a root frame, a list and a container for
 * a subscribe area) and tracks whether a binding pass is pending. The constructor resolves the
 * views by index, and invalidateAll then marks a full bind and schedules it. executeBindings only
 * clears the pending flags. setVariable routes two variable ids to setters that store the view
 * model and the artist.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.database.model.Artist;

public final class FeedFragmentBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the two view ids to binding indexes 1 and 2; index 0 is taken by the root view.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final FrameLayout feedFragmentContainer;
    public final RecyclerView feedList;
    private final FrameLayout rootLayout;
    /**
     * Starts with every bit set; the constructor's invalidateAll narrows it to 0x4, the full-bind
     * bit.
     */
    private long mDirtyFlags = -1L;
    private FeedViewModel feedViewModel;
    private Artist artist;

    static {
        FeedFragmentBinding.sViewsWithIds.put(R.id.rv_feed, 1);
        FeedFragmentBinding.sViewsWithIds.put(R.id.layout_feed_subscribe_container, 2);
    }

    public FeedFragmentBinding(final DataBindingComponent component, final View view) {
        super(component, view, 0);
        // Resolves 3 views into an array whose indexes follow sViewsWithIds, with the root at 0.
        final Object[] mapBindings = mapBindings(component, view, 3, sIncludes, FeedFragmentBinding.sViewsWithIds);
        this.feedFragmentContainer = (FrameLayout) mapBindings[2];
        this.rootLayout = (FrameLayout) mapBindings[0];
        this.rootLayout.setTag(null);
        this.feedList = (RecyclerView) mapBindings[1];
        this.setRootTag(view);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, so any earlier pending bits are replaced by the single
            // full-bind bit.
            this.mDirtyFlags = 4L;
        }
        this.requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean setVariable(final int variableId, final Object value) {
        switch (variableId) {
            default: {
                return false;
            }
            case 26: {
                this.setFeedViewModel((FeedViewModel) value);
                return true;
            }
            case 5: {
                this.setArtist((Artist) value);
                return true;
            }
        }
    }

    public final void setFeedViewModel(final FeedViewModel feedViewModel) {
        this.feedViewModel = feedViewModel;
    }

    public final void setArtist(final Artist artist) {
        this.artist = artist;
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Reads neither the view model nor the artist; it only resets the flags, so hasPendingBindings
     * reports false after a pass.
     */
    @Override
    protected final void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }
}
