/*
 * Binds a cell layout to a CategoryListener, which supplies layout settings and receives clicks,
 * and a CategoryChildViewModel, which supplies one item's text and image. Setters only record bits
 * in dirtyFlags (0x1 listener, 0x2 item, 0x4 full refresh) and request a rebind. executeBindings
 * reads and clears those bits, derives sizes, line counts and visibilities, and writes just the
 * views the bits cover. Higher bits are set only on the local copy during a pass, to record which
 * side of a condition was taken. Clicks on the root layout are passed to the listener together
 * with the current item.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;

public final class BundleItemBinding extends ViewDataBinding implements BindingClickListener.ClickCallback {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the two margin guidelines to binding indices 5 and 6; the other views are found by
     * their binding tags.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final Guideline marginEndGuide;
    public final Guideline marginStartGuide;
    public final TextView subtitleView;
    public final TextView titleView;
    public final ImageView iconView;
    public final ImageView badgeView;
    public final ConstraintLayout rootLayout;
    private final View.OnClickListener clickListener;
    private CategoryListener planViewModel;
    private CategoryChildViewModel itemViewModel;
    /**
     * Pending-change bits, read and cleared under the object lock in executeBindings.
     */
    private long dirtyFlags;

    static {
        sViewsWithIds.put(R.id.margin_start, 5);
        sViewsWithIds.put(R.id.margin_end, 6);
    }

    public BundleItemBinding(final DataBindingComponent bindingComponent, final View root) {
        // No observable slots, so onFieldChange always returns false.
        super(bindingComponent, root, 0);
        // Replaced by 4 in invalidateAll at the end of the constructor.
        this.dirtyFlags = -1L;
        // Seven slots: the root at 0, icon at 1, badge at 2, subtitle at 3, title at 4 and the
        // guidelines at 5 and 6.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, BundleItemBinding.sIncludes, BundleItemBinding.sViewsWithIds);
        this.iconView = (ImageView) bindings[1];
        this.iconView.setTag(null);
        this.badgeView = (ImageView) bindings[2];
        this.badgeView.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.marginEndGuide = (Guideline) bindings[6];
        this.marginStartGuide = (Guideline) bindings[5];
        this.titleView = (TextView) bindings[4];
        this.titleView.setTag(null);
        this.subtitleView = (TextView) bindings[3];
        this.subtitleView.setTag(null);
        this.setRootTag(root);
        // The listener is attached to rootLayout only on a full refresh; its clicks come back to
        // onClick.
        this.clickListener = new BindingClickListener(this, 1);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x4 alone is enough, because every mask tested in executeBindings includes it.
            this.dirtyFlags = 4L;
        }
        this.requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0L) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean setVariable(final int variableId, final Object variable) {

        // Id 40 takes the CategoryListener and id 20 the item; other ids return false.
        if (40 == variableId) {
            this.setPlanViewModel((CategoryListener) variable);
        } else if (20 == variableId) {
            this.setItemViewModel((CategoryChildViewModel) variable);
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
        // Bit 0x1 re-reads every layout setting from the listener (mask 0x5) and recomputes the
        // visibilities (mask 0x7).
        super.notifyPropertyChanged(40);
        super.requestRebind();
    }

    public final CategoryChildViewModel getItemViewModel() {
        return this.itemViewModel;
    }

    public final void setItemViewModel(final CategoryChildViewModel itemViewModel) {
        this.itemViewModel = itemViewModel;
        synchronized (this) {
            // Bit 0x2 reloads the text and image (mask 0x6) and recomputes the visibilities, but
            // leaves widths, padding and minimum lines unchanged.
            this.dirtyFlags |= 0x2L;
        }
        super.notifyPropertyChanged(20);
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
        final CategoryListener planViewModel = this.planViewModel;
        final CategoryChildViewModel itemViewModel = this.itemViewModel;
        int titleLines = 0;
        int artistLines = 0;
        float itemSpacing = 0.0f;
        float posterWidth = 0.0f;
        String aspectRatio = null;
        Integer badgeColour = null;
        String artistText = null;
        float infoPadding = 0.0f;
        String titleText = null;
        String imageUrl = null;
        int padlockPosit = 0;
        boolean nameIsVisible = false;
        boolean imageVisible = false;
        int summaryVisible = 0;
        boolean isPadlocked = false;
        if ((dirtyFlags & 0x7L) != 0x0L) {
            // Layout settings are read only on a listener change or a full refresh. With no
            // listener they keep their defaults, giving no badge tint, a wrap-content root width
            // and zero bottom padding.
            if ((dirtyFlags & 0x5L) != 0x0L) {
                ArtistColours artistColours = null;
                boolean shownPadlock = false;
                boolean largeSpacing = false;
                if (planViewModel != null) {
                    aspectRatio = planViewModel.getAspectRatioText();
                    itemSpacing = planViewModel.getItemSpacing();
                    artistColours = planViewModel.getSubscriptionState();
                    shownPadlock = planViewModel.isShowingPadlock();
                    largeSpacing = planViewModel.isSingleColumn();
                }
                if ((dirtyFlags & 0x5L) != 0x0L) {
                    if (shownPadlock) {
                        dirtyFlags |= 0x100L;
                    } else {
                        dirtyFlags |= 0x80L;
                    }
                }
                if ((dirtyFlags & 0x5L) != 0x0L) {
                    if (largeSpacing) {
                        dirtyFlags |= 0x40L;
                    } else {
                        dirtyFlags |= 0x20L;
                    }
                }
                // The badge tint stays null unless the listener returns colours.
                badgeColour = artistColours != null ? artistColours.primaryColour : null;
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT
                posterWidth = (shownPadlock ? -1.0f : -2.0f);
                // Single-column mode adds the grid_item_padding_bottom dimension, in pixels, as
                // bottom padding.
                infoPadding = (largeSpacing ? this.rootLayout.getResources().getDimension(R.dimen.grid_item_padding_bottom) : 0.0f);
            }
            // isGridEnabled is read on every pass that has any bit set, even one caused only by an
            // item change, because the visibility rules below depend on it.
            if (planViewModel != null) {
                isPadlocked = planViewModel.isGridEnabled();
            }
            // In the local copy, bit 0x8 means grid mode is off, which enables the artist-text
            // check below; 0x10 means it is on.
            if ((dirtyFlags & 0x7L) != 0x0L) {
                if (isPadlocked) {
                    dirtyFlags |= 0x10L;
                } else {
                    dirtyFlags |= 0x8L;
                }
            }
            if ((dirtyFlags & 0x5L) != 0x0L) {
                if (isPadlocked) {
                    dirtyFlags |= 0x10000L;
                    dirtyFlags |= 0x400L;
                } else {
                    dirtyFlags |= 0x8000L;
                    dirtyFlags |= 0x200L;
                }
            }
            // Padlock visibility comes from the item, which is given the listener; with no item,
            // the badge gets 0, which is View.VISIBLE.
            padlockPosit = 0;
            if (itemViewModel != null) {
                padlockPosit = itemViewModel.getPadlockVisibility(planViewModel);
            }
            if ((dirtyFlags & 0x5L) != 0x0L) {
                // In grid mode titleView gets at least 2 lines and subtitleView at least 3;
                // otherwise both minimums are 0.
                titleLines = (isPadlocked ? 3 : 0);
                artistLines = (isPadlocked ? 2 : 0);
            }
            if ((dirtyFlags & 0x6L) != 0x0L && itemViewModel != null) {
                artistText = itemViewModel.getArtist();
                titleText = itemViewModel.getTitle();
                imageUrl = itemViewModel.getImageUrl();
            }
        }
        // With grid mode off, the artist is fetched again. This covers a pass where only the
        // listener changed, since artistText is otherwise read only under mask 0x6.
        if ((dirtyFlags & 0x8L) != 0x0L) {
            if (itemViewModel != null) {
                artistText = itemViewModel.getArtist();
            }
            nameIsVisible = (artistText != null);
            if ((dirtyFlags & 0x8L) != 0x0L) {
                if (nameIsVisible) {
                    dirtyFlags |= 0x4000L;
                } else {
                    dirtyFlags |= 0x2000L;
                }
            }
        }
        // The artist block becomes 1 only when grid mode is off and the artist is non-null and
        // non-empty.
        int artistBlock = 0;
        if ((dirtyFlags & 0x4000L) != 0x0L) {
            final int artistLength = artistText != null ? artistText.length() : 0;
            artistBlock = artistLength > 0 ? 1 : 0;
        }
        // Clears any value left over when grid mode is on or the artist is null.
        if ((dirtyFlags & 0x8L) == 0x0L || !nameIsVisible) {
            artistBlock = 0;
        }
        // the artist line is shown when it has text or the item is padlocked
        if ((dirtyFlags & 0x7L) != 0x0L) {
            if (isPadlocked) {
                artistBlock = 1;
            }
            // Example: grid mode off with artist "" gives nameIsVisible true but length 0, so the
            // block is 0 and titleView is GONE (8). Grid mode on forces the block to 1 and
            // titleView to VISIBLE (0), whatever the artist.
            imageVisible = (artistBlock != 0);
            if ((dirtyFlags & 0x7L) != 0x0L) {
                if (imageVisible) {
                    dirtyFlags |= 0x1000L;
                } else {
                    dirtyFlags |= 0x800L;
                }
            }
            summaryVisible = (imageVisible ? 0 : 8);
        }

        if ((dirtyFlags & 0x5L) != 0x0L) {
            // Applied only under mask 0x5, so an item change keeps the sizes, ratio, tint and
            // padding set from the last listener.
            ViewBindings.setLayoutWidth(this.iconView, itemSpacing);
            ViewBindings.setDimensionRatio((View) this.iconView, aspectRatio);
            ViewBindings.setBackgroundTint(this.badgeView, badgeColour);
            ViewBindings.setLayoutWidth(this.rootLayout, posterWidth);
            ViewBindingAdapter.setPaddingBottom(this.rootLayout, infoPadding);
            this.titleView.setMinLines(artistLines);
            this.subtitleView.setMinLines(titleLines);
        }
        if ((dirtyFlags & 0x6L) != 0x0L) {
            // titleView shows the artist and subtitleView the title; either may be null.
            ViewBindings.loadImage(this.iconView, imageUrl);
            TextViewBindingAdapter.setText(this.titleView, artistText);
            TextViewBindingAdapter.setText(this.subtitleView, titleText);
        }
        if ((dirtyFlags & 0x4L) != 0x0L) {
            // The padlock background and the click listener never depend on data, so they are set
            // only on a full refresh.
            ViewBindings.setPadlockBackground(this.badgeView);
            this.rootLayout.setOnClickListener(this.clickListener);
        }
        if ((dirtyFlags & 0x7L) != 0x0L) {
            // Both visibilities are rewritten on every pass that has any bit set.
            this.badgeView.setVisibility(padlockPosit);
            this.titleView.setVisibility(summaryVisible);
        }
    }

    @Override
    public final void onClick(final int n, final View view) {
        final CategoryChildViewModel itemViewModel = this.itemViewModel;
        final CategoryListener planViewModel = this.planViewModel;
        // With no listener the click does nothing; the item is passed even when it is null.
        if (planViewModel != null) {
            planViewModel.bindItem(view, itemViewModel);
        }
    }
}
