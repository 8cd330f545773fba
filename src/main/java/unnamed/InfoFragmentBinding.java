/*
 * Binds an artist information screen made of a video container with a play button, a tinted frame,
 * an HTML text block and an included video error layout. Three setters store the info view model,
 * the tint colours and the artist, set one dirty bit each and schedule a rebind. executeBindings
 * then updates only the views whose inputs changed, hiding the video container when the artist has
 * neither a promo nor a welcome video. Clicks on the play button container go through onClick to
 * the info view model.
 */
package unnamed;

import android.arch.lifecycle.LifecycleOwner;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.Converters;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.database.model.Artist;

public final class InfoFragmentBinding extends ViewDataBinding implements BindingClickListener.ClickCallback {

    /**
     * Describes one include: the video error layout at binding index 6, inside the view at index
     * 1.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(11);
    private static final SparseIntArray sViewsWithIds;
    public final ImageView playButtonCenter;
    public final AspectRatioFrameLayout videoContainer;
    public final ImageView videoPlayButton;
    public final ScrollView infoScrollView;
    public final FrameLayout tintContainer;
    public final FrameLayout playButtonContainer;
    public final Guideline marginEndGuideline;
    public final Guideline marginStartGuideline;
    public final TextView informationText;
    public final FrameLayout videoFragmentContainer;
    public final IncludeVideoErrorBinding videoErrorInclude;
    private final View.OnClickListener playClickListener;
    /**
     * Dirty bits: 0x1 is a field change on the info view model, 0x2 the info view model, 0x4 the
     * tint view model, 0x8 the artist and 0x10 the full bind. Bits 0x20 to 0x100 are added only to
     * the local copy inside executeBindings.
     */
    private long mDirtyFlags = -1L;
    private ArtistVideoFragment infoViewModel;
    private ArtistColours tintViewModel;
    private Artist artist;

    static {
        InfoFragmentBinding.sIncludes.setIncludes(1, new String[]{"include_video_error"}, new int[]{6}, new int[]{R.layout.include_video_error});
        sViewsWithIds = new SparseIntArray();
        InfoFragmentBinding.sViewsWithIds.put(R.id.margin_start, 7);
        InfoFragmentBinding.sViewsWithIds.put(R.id.margin_end, 8);
        InfoFragmentBinding.sViewsWithIds.put(R.id.image_video_play_button_center, 9);
        InfoFragmentBinding.sViewsWithIds.put(R.id.video_fragment_container, 10);
    }

    public InfoFragmentBinding(final DataBindingComponent dataBindingComponent, final View view) {
        // One observable local field, matching the single case 0 in onFieldChange.
        super(dataBindingComponent, view, 1);
        // Resolves 11 views and included bindings into an array whose indexes follow the view tags
        // and the ids in sViewsWithIds.
        final Object[] array = mapBindings(dataBindingComponent, view, 11, InfoFragmentBinding.sIncludes, InfoFragmentBinding.sViewsWithIds);
        this.videoContainer = (AspectRatioFrameLayout) array[1];
        this.videoContainer.setTag(null);
        this.playButtonCenter = (ImageView) array[9];
        this.videoErrorInclude = (IncludeVideoErrorBinding) array[6];
        this.setContainedBinding(this.videoErrorInclude);
        this.videoPlayButton = (ImageView) array[2];
        this.videoPlayButton.setTag(null);
        this.infoScrollView = (ScrollView) array[0];
        this.infoScrollView.setTag(null);
        this.tintContainer = (FrameLayout) array[3];
        this.tintContainer.setTag(null);
        this.playButtonContainer = (FrameLayout) array[4];
        this.playButtonContainer.setTag(null);
        this.marginEndGuideline = (Guideline) array[8];
        this.marginStartGuideline = (Guideline) array[7];
        this.informationText = (TextView) array[5];
        this.informationText.setTag(null);
        this.videoFragmentContainer = (FrameLayout) array[10];
        this.setRootTag(view);
        // Created once the views exist, so executeBindings can attach it; the source id 1 is
        // handed to onClick, which does not read it.
        this.playClickListener = new BindingClickListener(this, 1);
        // The first pass runs with only the full-bind bit set, so the aspect ratio and the click
        // listener are applied once here.
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 16L;
        }
        // The included error layout is invalidated too, because its views are bound in the same
        // pass through executeBindingsOn.
        this.videoErrorInclude.invalidateAll();
        this.requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        // Pending work in the included error layout alone still counts as pending.
        return this.videoErrorInclude.hasPendingBindings();
    }

    @Override
    public final boolean setVariable(final int variableId, final Object value) {
        switch (variableId) {
            default: {
                return false;
            }
            // Each id here equals the one its setter passes to notifyPropertyChanged; any other id
            // returns false.
            case 29: {
                this.setInfoViewModel((ArtistVideoFragment) value);
                return true;
            }
            case 6: {
                this.setTintViewModel((ArtistColours) value);
                return true;
            }
            case 5: {
                this.setArtist((Artist) value);
                return true;
            }
        }
    }

    public final void setInfoViewModel(final ArtistVideoFragment infoViewModel) {
        this.infoViewModel = infoViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 0x2L;
        }
        this.notifyPropertyChanged(29);
        super.requestRebind();
    }

    public final void setTintViewModel(final ArtistColours tintViewModel) {
        this.tintViewModel = tintViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 0x4L;
        }
        this.notifyPropertyChanged(6);
        super.requestRebind();
    }

    public final void setArtist(final Artist artist) {
        this.artist = artist;
        synchronized (this) {
            this.mDirtyFlags |= 0x8L;
        }
        this.notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public final void setLifecycleOwner(final LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passes the owner on, so the included error layout observes with the same lifecycle.
        this.videoErrorInclude.setLifecycleOwner(lifecycleOwner);
    }

    // Marks the binding dirty when an observed field changes.
    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default: {
                return false;
            }
            case 0: {
                return this.onChangeInfoViewModel(fieldId);
            }
        }
    }

    /**
     * Only field id 0 sets bit 0x1 and reports a change; any other field id returns false and
     * leaves the flags alone.
     */
    private boolean onChangeInfoViewModel(final int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }

    @Override
    protected final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The flags are copied and cleared under the lock, so a setter that runs during the
            // pass sets its bits for the next pass instead of losing them.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        final ArtistVideoFragment videoInfoViewModel = this.infoViewModel;
        final ArtistColours artistColours = this.tintViewModel;
        final Artist artist = this.artist;
        String videoUrl = null;
        Integer primaryColour = null;
        // Mask 0x12 is the info-view-model bit plus the full-bind bit; with a null view model,
        // videoUrl stays null and loadImage still runs with null.
        if ((dirtyFlags & 0x12L) != 0x0L && videoInfoViewModel != null) {
            videoUrl = videoInfoViewModel.getVideoUrl();
        }
        // Mask 0x14 is the tint bit plus the full-bind bit; a null tint view model leaves
        // primaryColour null, which safeUnbox later turns into 0.
        if ((dirtyFlags & 0x14L) != 0x0L && artistColours != null) {
            primaryColour = artistColours.primaryColour;
        }
        String promoVideoUrl = null;
        String information = null;
        boolean hasPromoVideo = false;
        // Mask 0x18 is the artist bit plus the full-bind bit. Exactly one of 0x40 (a promo video
        // is present) or 0x20 (no promo video) is added here. For example, an artist with
        // promoVideoUrl null and welcomeVideoURLString set gives 0x20, so hasWelcomeVideo is true
        // and the container stays VISIBLE.
        if ((dirtyFlags & 0x18L) != 0x0L) {
            if (artist != null) {
                promoVideoUrl = artist.promoVideoUrl;
                information = artist.information;
            }
            hasPromoVideo = promoVideoUrl != null;
            if (hasPromoVideo) {
                dirtyFlags |= 0x40L;
            }
            else {
                dirtyFlags |= 0x20L;
            }
        }
        // the welcome video is only looked at when there is no promo video
        final boolean hasWelcomeVideo = (dirtyFlags & 0x20L) != 0x0L
                && (artist != null ? artist.welcomeVideoURLString : null) != null;
        // The default is applied only when the artist bits are set. A null artist has neither a
        // promo nor a welcome video, so the container becomes GONE.
        int visibility = View.VISIBLE;
        if ((dirtyFlags & 0x18L) != 0x0L) {
            final boolean hasVideo = hasPromoVideo || hasWelcomeVideo;
            if (hasVideo) {
                dirtyFlags |= 0x100L;
            }
            else {
                dirtyFlags |= 0x80L;
            }
            if (!hasVideo) {
                visibility = View.GONE;
            }
            else {
                visibility = View.VISIBLE;
            }
        }
        // Runs only on the full bind, because the aspect ratio and the click listener depend on no
        // variable.
        if ((dirtyFlags & 0x10L) != 0x0L) {
            this.videoContainer.setAspectRatio(1.7777778f);
            this.playButtonContainer.setOnClickListener(this.playClickListener);
        }
        // With a null artist, information is null and is still passed to setHtmlText.
        if ((dirtyFlags & 0x18L) != 0x0L) {
            this.videoContainer.setVisibility(visibility);
            ViewBindings.setHtmlText(this.informationText, information);
        }
        if ((dirtyFlags & 0x12L) != 0x0L) {
            ViewBindings.loadImage(this.videoPlayButton, videoUrl);
        }
        // setBackgroundTintList exists from API 21, so on older builds the tint is skipped.
        if ((dirtyFlags & 0x14L) != 0x0L && getBuildSdkInt() >= 21) {
            this.tintContainer.setBackgroundTintList(Converters.convertColorToColorStateList(safeUnbox(primaryColour)));
        }
        // Runs the included error layout's pending bindings in this same pass.
        executeBindingsOn(this.videoErrorInclude);
    }

    /**
     * sourceId is not checked, because only one listener is created. A click while no info view
     * model is set does nothing.
     */
    @Override
    public final void onClick(final int sourceId, final View view) {
        final ArtistVideoFragment infoViewModel = this.infoViewModel;
        if (infoViewModel != null) {
            infoViewModel.onPlayClick(view);
        }
    }

    /**
     * Inflates fragment_info using the parent for its layout parameters but without attaching it,
     * and uses the default component.
     */
    public static InfoFragmentBinding inflate(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
        return inflate(layoutInflater, viewGroup, DataBindingUtil.getDefaultComponent());
    }

    private static InfoFragmentBinding inflate(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final DataBindingComponent dataBindingComponent) {
        return (InfoFragmentBinding) DataBindingUtil.inflate(layoutInflater, R.layout.fragment_info, viewGroup, false, dataBindingComponent);
    }
}
