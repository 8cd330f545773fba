/*
 * Binds one bundle view model and a click listener to a card layout. The constructor picks the
 * views out of the inflated layout. The two setters record a dirty bit and ask for a rebind: bit 1
 * is the listener and bit 2 is the item, while invalidateAll sets bit 4. executeBindings copies
 * the item's values onto the views whenever bit 2 or 4 is pending. A click on the card reaches
 * onClick through a listener with source id 1, and onClick hands the view and the current item to
 * the bundle listener.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.support.constraint.Guideline;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;

public final class ItemBundleBinding extends ViewDataBinding implements BindingClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps the ids of views that get no bound values to their slots in the bindings array: the two
     * guidelines take 8 and 9, and the count view takes 10. For this reason those three views are
     * never passed to setTag(null).
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.guide_start, 8);
        sViewsWithIds.put(R.id.guide_end, 9);
        sViewsWithIds.put(R.id.numContentItems, 10);
    }

    /**
     * -1 sets every bit, so the binding counts as pending until invalidateAll narrows the flags.
     */
    private long dirtyFlags = -1;

    private BundleListLoader.BundleClickListener listener;

    private InAppPurchaseUtils.BundleViewModel item;

    public final TextView titleView;

    public final TextView subtitleView;

    public final TextView dateView;

    public final Guideline startGuide;

    public final Guideline endGuide;

    public final AppCompatImageView avatarView;

    public final AppCompatImageView iconView;

    private final CardView cardView;

    public final TextView countView;

    public final TextView labelView;

    public final TextView badgeView;

    private final View.OnClickListener clickListener;

    public ItemBundleBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Eleven slots are used. Slots 0 to 7 hold the bound views, and 8 to 10 come from
        // sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds);
        this.titleView = (TextView) bindings[4];
        this.titleView.setTag(null);
        this.subtitleView = (TextView) bindings[5];
        this.subtitleView.setTag(null);
        this.dateView = (TextView) bindings[6];
        this.dateView.setTag(null);
        this.startGuide = (Guideline) bindings[8];
        this.endGuide = (Guideline) bindings[9];
        this.avatarView = (AppCompatImageView) bindings[1];
        this.avatarView.setTag(null);
        this.iconView = (AppCompatImageView) bindings[2];
        this.iconView.setTag(null);
        this.cardView = (CardView) bindings[0];
        this.cardView.setTag(null);
        this.countView = (TextView) bindings[10];
        this.labelView = (TextView) bindings[3];
        this.labelView.setTag(null);
        this.badgeView = (TextView) bindings[7];
        this.badgeView.setTag(null);
        setRootTag(root);

        // listeners
        this.clickListener = new BindingClickListener(this, 1);

        // Sets bit 4, so the first executeBindings redraws every view even before an item is set.
        // With no item, every view shows its empty state.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns 4 instead of OR-ing it in, so any pending bits 1 and 2 are replaced.
            // The views are still redrawn, because 4 lies inside the mask 6 that executeBindings
            // tests.
            dirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            // This returns true from construction until the first executeBindings clears the
            // flags.
            return this.dirtyFlags != 0;
        }
    }

    @Override
    public final boolean setVariable(final int variableId, final Object variable) {
        boolean variableSet = true;
        // Id 40 is the listener and id 20 is the item, and each setter passes the same id to
        // notifyPropertyChanged. For any other id the method returns false and changes nothing.
        if (40 == variableId) {
            setListener((BundleListLoader.BundleClickListener) variable);
        } else if (20 == variableId) {
            setItem((InAppPurchaseUtils.BundleViewModel) variable);
        } else {
            variableSet = false;
        }

        return variableSet;
    }

    private void setListener(final BundleListLoader.BundleClickListener listener) {
        this.listener = listener;
        synchronized (this) {
            // Bit 1 alone does not pass mask 6, so setting only the listener redraws no view.
            // onClick reads the listener field when the click happens, so the new listener is
            // still used.
            dirtyFlags |= 1;
        }
        notifyPropertyChanged(40);
        super.requestRebind();
    }

    private void setItem(final InAppPurchaseUtils.BundleViewModel item) {
        this.item = item;
        synchronized (this) {
            dirtyFlags |= 2;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    @Override
    protected final void executeBindings() {
        long sDirtyFlags;
        synchronized (this) {
            // The flags are read and cleared under the same lock the setters use. A setter that
            // runs during this pass therefore leaves its bit pending for the next pass.
            sDirtyFlags = dirtyFlags;
            dirtyFlags = 0;
        }
        final InAppPurchaseUtils.BundleViewModel item = this.item;

        String title = null;
        Boolean subscribed = null;
        String imageUrl = null;
        boolean openForPurchase = false;
        String product0Title = null;
        String description = null;
        // The mask 6 means the item changed (2) or invalidateAll ran (4). With a null item, every
        // string stays null and openForPurchase stays false.
        if ((sDirtyFlags & 6) != 0) {
            if (item != null) {
                subscribed = item.getSubscribed();
                title = item.getTitle();
                imageUrl = item.getImageUrl();
                openForPurchase = item.isOpenForPurchase();
                product0Title = item.getCheapestPlanTitle();
                description = item.getDescription();
            }
        }

        boolean subscribedValue = false;
        boolean imageUrlNotNull = false;
        if ((sDirtyFlags & 6) != 0) {
            // safeUnbox turns a null subscribed into false.
            subscribedValue = ViewDataBinding.safeUnbox(subscribed);
            imageUrlNotNull = imageUrl != null;
        }

        // visibility
        int bindTitleSubtitleWidgetGoneIf0 = 0;
        int bindTitleSubtitleWidgetGoneIf1 = 0;
        int bindImageUrlWidgetGoneIf0 = 0;
        if ((sDirtyFlags & 6) != 0) {
            if (subscribedValue) {
                sDirtyFlags |= 64 | 256;
            } else {
                sDirtyFlags |= 32 | 128;
            }
        }
        // visibility
        if ((sDirtyFlags & 6) != 0) {
            if (imageUrlNotNull) {
                sDirtyFlags |= 16;
            } else {
                sDirtyFlags |= 8;
            }
        }

        // visibility
        if (subscribedValue) {
            // When subscribed, the icon and badge are shown and the subtitle and date are hidden;
            // when not subscribed, the reverse holds. For example, a subscribed value of null
            // unboxes to false, which gives an icon and badge of GONE and a subtitle and date of
            // VISIBLE.
            bindTitleSubtitleWidgetGoneIf0 = View.VISIBLE;
        } else {
            bindTitleSubtitleWidgetGoneIf0 = View.GONE;
        }
        // visibility
        if (subscribedValue) {
            bindTitleSubtitleWidgetGoneIf1 = View.GONE;
        } else {
            bindTitleSubtitleWidgetGoneIf1 = View.VISIBLE;
        }
        // visibility
        if (imageUrlNotNull) {
            // The avatar is hidden only when imageUrl is null, so an empty url still leaves it
            // visible.
            bindImageUrlWidgetGoneIf0 = View.VISIBLE;
        } else {
            bindImageUrlWidgetGoneIf0 = View.GONE;
        }

        if ((sDirtyFlags & 6) != 0) {
            // The title view shows the description as HTML, and the label view shows the item's
            // title.
            ViewBindings.setHtmlText(this.titleView, description);
            this.subtitleView.setVisibility(bindTitleSubtitleWidgetGoneIf1);
            TextViewBindingAdapter.setText(this.dateView, product0Title);
            this.dateView.setVisibility(bindTitleSubtitleWidgetGoneIf1);
            ViewBindings.loadImage(this.avatarView, imageUrl);
            this.avatarView.setVisibility(bindImageUrlWidgetGoneIf0);
            this.iconView.setVisibility(bindTitleSubtitleWidgetGoneIf0);
            this.cardView.setFocusable(openForPurchase);
            // The card is focusable and takes clicks only while the item is open for purchase.
            // With a null item it takes neither.
            ViewBindingAdapter.setOnClick(this.cardView, clickListener, openForPurchase);
            TextViewBindingAdapter.setText(this.labelView, title);
            this.badgeView.setVisibility(bindTitleSubtitleWidgetGoneIf0);
        }
    }

    @Override
    public final void onClick(final int sourceId, final View callbackArg_0) {
        // Both fields are read at the moment of the click, so the listener gets the item that was
        // set last, even if no rebind has happened since. That item may be null. If no listener is
        // set, the click is dropped.
        final InAppPurchaseUtils.BundleViewModel item = this.item;
        BundleListLoader.BundleClickListener listenerRef = this.listener;

        final boolean listenerNotNull = listenerRef != null;
        if (listenerNotNull) {
            listenerRef.onBundleClick(callbackArg_0, item);
        }
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered with this binding, so no field change ever asks for
        // a rebind.
        return false;
    }

}
