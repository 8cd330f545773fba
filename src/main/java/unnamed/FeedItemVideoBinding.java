/*
 * Binds a video feed item laid out as an array of inflated root views, the first being the
 * aspect-ratio video container. It exposes the thumbnail, overlay, play-button and collage views
 * and an included video-error binding. A view model can be stored, but executeBindings sets no
 * view from it; it only clears the dirty bits and runs the included binding's pending work.
 * Refresh and lifecycle calls are forwarded to the included binding.
 */
package unnamed;

import android.arch.lifecycle.LifecycleOwner;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.lopei.collageview.CollageView;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.listviewitem.FeedItemViewModel;

public final class FeedItemVideoBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(9);
    private static final SparseIntArray sViewsWithIds;
    public final CollageView collage;
    public final AspectRatioFrameLayout videoContainer;
    public final ImageView playButton;
    public final ImageView playCenter;
    public final IncludeVideoErrorBinding videoError;
    public final ImageView thumbnail;
    public final FrameLayout playButtonBackground;
    public final FrameLayout playTouchZone;
    public final FrameLayout darkOverlay;

    static {
        // The include_video_error layout sits inside the container at slot 0, and its binding
        // lands in slot 1.
        sIncludes.setIncludes(0,
                new String[]{"include_video_error"},
                new int[]{1},
                new int[]{R.layout.include_video_error});
        sViewsWithIds = new SparseIntArray();
        // Slots 2 to 8 are found by resource id; only the container at slot 0 has its binding tag
        // cleared.
        sViewsWithIds.put(R.id.ivImage, 2);
        sViewsWithIds.put(R.id.video_thumbnail_dark_overlay, 3);
        sViewsWithIds.put(R.id.layout_video_play_button_background_circle, 4);
        sViewsWithIds.put(R.id.layout_video_play_button_touch_zone, 5);
        sViewsWithIds.put(R.id.image_video_play_button_center, 6);
        sViewsWithIds.put(R.id.image_video_play_center, 7);
        sViewsWithIds.put(R.id.collage, 8);
    }

    private long dirtyFlags = -1L;
    private FeedItemViewModel viewModel;

    /**
     * Takes several root views rather than one; the first is handed to the base class as the root.
     */
    public FeedItemVideoBinding(DataBindingComponent bindingComponent, View[] inflated) {
        // Declares one observable local field, handled by onFieldChange case 0.
        super(bindingComponent, inflated[0], 1);
        final Object[] bindings = mapBindings(bindingComponent, inflated, 9, sIncludes, sViewsWithIds);
        this.collage = (CollageView) bindings[8];
        this.videoContainer = (AspectRatioFrameLayout) bindings[0];
        this.videoContainer.setTag(null);
        this.playButton = (ImageView) bindings[6];
        this.playCenter = (ImageView) bindings[7];
        this.videoError = (IncludeVideoErrorBinding) bindings[1];
        setContainedBinding(this.videoError);
        this.thumbnail = (ImageView) bindings[2];
        this.playButtonBackground = (FrameLayout) bindings[4];
        this.playTouchZone = (FrameLayout) bindings[5];
        this.darkOverlay = (FrameLayout) bindings[3];
        // Tags the whole array of roots with this binding, not just the first.
        setRootTag(inflated);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 4 marks a full refresh; the included binding is invalidated along with this one.
            this.dirtyFlags = 4;
        }
        videoError.invalidateAll();
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            // Pending if this binding has dirty bits or the included error binding still has work.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return videoError.hasPendingBindings();
    }

    @Override
    public final boolean setVariable(int variableId, Object value) {
        boolean variableSet = true;
        // Only id 25 is accepted; any other id returns false.
        if (25 == variableId) {
            setViewModel((FeedItemViewModel) value);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public final void setViewModel(FeedItemViewModel viewModel) {
        // Stores the model without setting a dirty bit or requesting a rebind, so no bind pass
        // follows from this call alone.
        this.viewModel = viewModel;
    }

    @Override
    public final void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        videoError.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeVideoError(fieldId);
        }
        return false;
    }

    private boolean onChangeVideoError(int fieldId) {
        // Only field id 0 sets bit 1; other ids report no change.
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 1;
            }
            return true;
        }
        return false;
    }

    @Override
    protected final void executeBindings() {
        synchronized (this) {
            // No view reads stored state here, so the pass just resets the bits before the
            // included binding runs its own pass.
            this.dirtyFlags = 0;
        }
        executeBindingsOn(videoError);
    }
}
