/*
 * Maps a category child's view model and the shared CategoryListener onto a grid item's views.
 * Setters mark dirty bits and request a rebind. executeBindings takes and clears the bits under
 * the lock and updates only the views whose inputs changed, while 0x4 forces all of them. A click
 * on the root goes through BindingClickListener back to onClick, which hands the view and the item
 * to the listener.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Binding for one grid item: the image above its title and artist, with the padlock over the
 * image. Dirty bits: 0x1 planViewModel, 0x2 itemViewModel, 0x4 full rebind.
 */
public final class CategoriesListItemVerticalBinding extends ViewDataBinding implements BindingClickListener.ClickCallback {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    public final ImageView iconView;
    public final ImageView badgeView;
    public final TextView titleView;
    public final TextView artistView;
    private final ConstraintLayout rootLayout;
    private final View.OnClickListener clickListener;
    private CategoryListener planViewModel;
    private CategoryChildViewModel itemViewModel;
    /**
     * Starts with all bits set; the constructor's invalidateAll narrows it to 0x4, which still
     * passes every mask in executeBindings.
     */
    private long dirtyFlags = -1L;

    public CategoriesListItemVerticalBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.iconView = (ImageView) bindings[1];
        this.iconView.setTag(null);
        this.badgeView = (ImageView) bindings[2];
        this.badgeView.setTag(null);
        this.titleView = (TextView) bindings[3];
        this.titleView.setTag(null);
        this.artistView = (TextView) bindings[4];
        this.artistView.setTag(null);
        setRootTag(root);
        // Source id 1 comes back to onClick, which ignores it because the root is the only view
        // given this listener.
        this.clickListener = new BindingClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 0x4L;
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
        // Ids 40 and 20 select the plan and item view models; any other id returns false, telling
        // the caller this binding has no such variable.
        if (40 == variableId) {
            setPlanViewModel((CategoryListener) variable);
        } else if (20 == variableId) {
            setItemViewModel((CategoryChildViewModel) variable);
        } else {
            return false;
        }
        return true;
    }

    public final CategoryListener getPlanViewModel() {
        return this.planViewModel;
    }

    public final void setPlanViewModel(final CategoryListener planViewModel) {
        this.planViewModel = planViewModel;
        synchronized (this) {
            this.dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(40);
        super.requestRebind();
    }

    public final CategoryChildViewModel getItemViewModel() {
        return this.itemViewModel;
    }

    public final void setItemViewModel(final CategoryChildViewModel itemViewModel) {
        this.itemViewModel = itemViewModel;
        synchronized (this) {
            this.dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so field changes never trigger a rebind; only the
        // setters do.
        return false;
    }

    @Override
    protected final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Taking and clearing the bits under the lock means a setter called during binding
            // marks fresh bits and schedules another pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        final CategoryListener planViewModel = this.planViewModel;
        final CategoryChildViewModel itemViewModel = this.itemViewModel;
        String aspectRatio = null;
        Integer badgeColour = null;
        int padlockVisibility = View.VISIBLE;
        String titleText = null;
        String artistText = null;
        String imageUrl = null;
        // 0x5 means the plan model changed or a full rebind; for example, only setItemViewModel
        // gives 0x2, so the aspect ratio and tint are left as they were.
        if ((dirtyFlags & 0x5L) != 0L && planViewModel != null) {
            aspectRatio = planViewModel.getAspectRatioText();
            ArtistColours artistColours = planViewModel.getSubscriptionState();
            // With no subscription state the tint colour is null.
            badgeColour = artistColours != null ? artistColours.primaryColour : null;
        }
        // Padlock visibility depends on both models, so any bit (0x7) recomputes it; with no item
        // model it stays VISIBLE.
        if ((dirtyFlags & 0x7L) != 0L && itemViewModel != null) {
            padlockVisibility = itemViewModel.getPadlockVisibility(planViewModel);
        }
        // 0x6 means the item model changed or a full rebind; with a null item model, the title,
        // artist and image URL are all set to null.
        if ((dirtyFlags & 0x6L) != 0L && itemViewModel != null) {
            titleText = itemViewModel.getTitle();
            artistText = itemViewModel.getArtist();
            imageUrl = itemViewModel.getImageUrl();
        }
        // The artist line is shown only when it has text.
        int artistVisibility = artistText != null && artistText.length() > 0 ? View.VISIBLE : View.GONE;
        if ((dirtyFlags & 0x5L) != 0L) {
            ViewBindings.setDimensionRatio(this.iconView, aspectRatio);
            ViewBindings.setBackgroundTint(this.badgeView, badgeColour);
        }
        if ((dirtyFlags & 0x6L) != 0L) {
            ViewBindings.loadImage(this.iconView, imageUrl);
            TextViewBindingAdapter.setText(this.titleView, titleText);
            TextViewBindingAdapter.setText(this.artistView, artistText);
            this.artistView.setVisibility(artistVisibility);
        }
        if ((dirtyFlags & 0x7L) != 0L) {
            this.badgeView.setVisibility(padlockVisibility);
        }
        if ((dirtyFlags & 0x4L) != 0L) {
            // The padlock background and the click listener are set only on a full rebind.
            ViewBindings.setPadlockBackground(this.badgeView);
            this.rootLayout.setOnClickListener(this.clickListener);
        }
    }

    @Override
    public final void onClick(final int sourceId, final View view) {
        final CategoryListener planViewModel = this.planViewModel;
        if (planViewModel != null) {
            // The item model is passed as it stands, null if none was set.
            planViewModel.bindItem(view, this.itemViewModel);
        }
    }
}
