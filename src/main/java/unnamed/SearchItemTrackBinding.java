/*
 * Data binding for a track row, turning three variables into view state. Each setter stores its
 * value, ORs in its own dirty bit and requests a rebind. executeBindings then snapshots and clears
 * the bits under the lock and updates only the views whose inputs changed. The name text and
 * playIcon's visibility follow the track and the track presenter, and playIcon's tint follows the
 * user presenter's colour source. playIcon's background is set only on a full rebind.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.v7.widget.AppCompatImageView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.database.model.Track;

/**
 * Binds one track row: the name and the padlock icon's visibility and tint. The album art is
 * loaded by the fragment. Dirty bits: 0x1 track presenter, 0x2 user presenter, 0x4 track, 0x8
 * full rebind.
 */
public final class SearchItemTrackBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // albumArt has an id but no binding expression, so mapBindings finds it by id into slot 3,
        // and its tag is left as is.
        sViewsWithIds.put(R.id.albumArt, 3);
    }

    public final AppCompatImageView albumArt;
    public final ImageView playIcon;
    public final TextView nameView;
    private final FrameLayout rootLayout;
    private SearchResultsFragment trackPresenter;
    private BundlesHost userPresenter;
    private Track track;
    /**
     * All bits start set, so the binding counts as pending until the constructor's invalidateAll
     * narrows them to 0x8.
     */
    private long dirtyFlags = -1L;

    public SearchItemTrackBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 0);
        // Four slots: 0 is the root, 1 and 2 are the bound views found by tag, and 3 is the
        // id-only albumArt.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.playIcon = (ImageView) bindings[1];
        this.playIcon.setTag(null);
        this.nameView = (TextView) bindings[2];
        this.nameView.setTag(null);
        this.albumArt = (AppCompatImageView) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigning 0x8 rather than ORing replaces any partial bits, because a full rebind
            // refreshes every view anyway.
            this.dirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0L;
        }
    }

    @Override
    public final boolean setVariable(final int variableId, final Object variable) {
        // Each known variable id goes to its setter. Unknown ids return false so the caller can
        // tell that the variable is not part of this layout.
        if (26 == variableId) {
            setTrackPresenter((SearchResultsFragment) variable);
        } else if (11 == variableId) {
            setUserPresenter((BundlesHost) variable);
        } else if (15 == variableId) {
            setTrack((Track) variable);
        } else {
            return false;
        }
        return true;
    }

    public final void setTrackPresenter(final SearchResultsFragment trackPresenter) {
        this.trackPresenter = trackPresenter;
        // The flag is changed under the same lock that executeBindings uses, so a setter running
        // on another thread cannot lose its bit.
        synchronized (this) {
            this.dirtyFlags |= 0x1L;
        }
        // Tells this binding's property listeners about the change before the rebind is scheduled.
        notifyPropertyChanged(26);
        super.requestRebind();
    }

    public final void setUserPresenter(final BundlesHost userPresenter) {
        this.userPresenter = userPresenter;
        synchronized (this) {
            this.dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    public final Track getTrack() {
        return this.track;
    }

    public final void setTrack(final Track track) {
        this.track = track;
        synchronized (this) {
            this.dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(15);
        super.requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        // The fields are read after the bits are cleared, so a setter that runs in between sets
        // its bit again and causes another pass.
        final SearchResultsFragment trackPresenter = this.trackPresenter;
        final BundlesHost userPresenter = this.userPresenter;
        final Track track = this.track;
        String trackName = null;
        // Without a track presenter the padlock visibility stays 0, which is View.VISIBLE.
        int padlockVisibility = View.VISIBLE;
        Integer primaryColour = null;
        // 0xD covers the track presenter (0x1), the track (0x4) and the full rebind (0x8). After
        // setTrack alone the flags are 0x4: 0x4 & 0xD is nonzero, so the name and visibility
        // refresh, while 0x4 & 0xA is zero, so the tint is left alone.
        if ((dirtyFlags & 0xDL) != 0L) {
            if (track != null) {
                trackName = track.name;
            }
            if (trackPresenter != null) {
                // The presenter is asked with the current track, which may be null, and its int is
                // applied directly as a View visibility.
                padlockVisibility = trackPresenter.getTrackPadlock(track);
            }
        }
        // 0xA covers the user presenter (0x2) and the full rebind (0x8). primaryColour stays null
        // when either the presenter or its colour source is missing.
        if ((dirtyFlags & 0xAL) != 0L && userPresenter != null) {
            ArtistColours bundleSource = userPresenter.getBundleSource();
            if (bundleSource != null) {
                primaryColour = bundleSource.primaryColour;
            }
        }
        if ((dirtyFlags & 0x8L) != 0L) {
            // The background depends on no variable, so it is applied only on a full rebind.
            ViewBindings.setPadlockBackground(this.playIcon);
        }
        if ((dirtyFlags & 0xAL) != 0L) {
            // The tint is applied even when primaryColour is null, so a lost colour source reaches
            // the view too.
            ViewBindings.setBackgroundTint(this.playIcon, primaryColour);
        }
        if ((dirtyFlags & 0xDL) != 0L) {
            this.playIcon.setVisibility(padlockVisibility);
            TextViewBindingAdapter.setText(this.nameView, trackName);
        }
    }
}
