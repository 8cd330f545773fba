/*
 * Binds the bundle_detail layout to a BundleViewModel and a SubscribeFragment. Setters and the
 * observed expanded flag only record what changed as bits in dirtyFlags: 0x1 is the expanded
 * ObservableBoolean in observable slot 0, 0x2 is the SubscribeFragment, 0x4 is the view model and
 * 0x8 is a full refresh. executeBindings later reads and clears those bits and rewrites only the
 * views they cover. A click on titleView reaches onClick, which toggles the view model's expanded
 * flag; that change returns through onFieldChange and updates the title's line limit. The four
 * included payment-plan bindings are invalidated, given the lifecycle owner and executed together
 * with this binding.
 */
package unnamed;

import android.arch.lifecycle.LifecycleOwner;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableBoolean;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.Converters;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.Guideline;
import android.support.v7.widget.AppCompatImageView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;

import java.util.List;

public final class BundleDetailBinding extends ViewDataBinding implements BindingClickListener.ClickCallback {
    
    /**
     * Declares that binding index 4 (plansContainer) holds four includes of
     * item_bundle_payment_plan, placed at indices 5 to 8; it is filled in the static block.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    
    /**
     * Maps the two guideline ids to binding indices 9 and 10, so mapBindings finds those views by
     * id rather than by binding tag.
     */
    private static final SparseIntArray sViewsWithIds;
    
    public final TextView subtitleView;
    
    private final ScrollView scrollView;
    
    private final PlanOptionBinding paymentPlanOne;
    
    private final PlanOptionBinding paymentPlanTwo;
    
    private final PlanOptionBinding paymentPlanThree;
    
    private final PlanOptionBinding paymentPlanFour;
    
    public final LinearLayout plansContainer;
    
    public final TextView titleView;
    
    public final Guideline guideEnd;
    
    public final Guideline guideStart;
    
    public final AppCompatImageView iconView;
    
    private final View.OnClickListener clickListener;
    
    private SubscribeFragment bundleItem;
    
    private InAppPurchaseUtils.BundleViewModel clickHandler;
    
    /**
     * Pending-change bits: 0x1 expanded state, 0x2 bundleItem, 0x4 clickHandler, 0x8 everything.
     * Set under the object lock and read and cleared in executeBindings.
     */
    private long dirtyFlags;
    
    public BundleDetailBinding(final DataBindingComponent bindingComponent, final View root) {
        
        // One observable slot, used for the view model's expanded ObservableBoolean.
        super(bindingComponent, root, 1);
        
        // Replaced by 8 in invalidateAll at the end of the constructor.
        this.dirtyFlags = -1L;
        // Eleven slots: the root scroll view at 0, tagged views at 1 to 4, the four included plan
        // bindings at 5 to 8 and the guidelines at 9 and 10.
        final Object[] bindings = mapBindings(bindingComponent, root, 11, BundleDetailBinding.sIncludes, BundleDetailBinding.sViewsWithIds);
        this.titleView = (TextView)bindings[3];
        // The binding tags placed on the views by the layout are cleared once mapBindings has
        // located them.
        this.titleView.setTag((Object)null);
        this.guideEnd = (Guideline)bindings[10];
        this.guideStart = (Guideline)bindings[9];
        this.iconView = (AppCompatImageView)bindings[2];
        this.iconView.setTag((Object)null);
        this.scrollView = (ScrollView)bindings[0];
        this.scrollView.setTag((Object)null);
        this.paymentPlanOne = (PlanOptionBinding)bindings[5];
        // Registering each included binding as contained makes this binding the parent that
        // handles its rebind requests.
        this.setContainedBinding(this.paymentPlanOne);
        this.paymentPlanTwo = (PlanOptionBinding)bindings[6];
        this.setContainedBinding(this.paymentPlanTwo);
        this.paymentPlanThree = (PlanOptionBinding)bindings[7];
        this.setContainedBinding(this.paymentPlanThree);
        this.paymentPlanFour = (PlanOptionBinding)bindings[8];
        this.setContainedBinding(this.paymentPlanFour);
        this.plansContainer = (LinearLayout)bindings[4];
        this.plansContainer.setTag((Object)null);
        this.subtitleView = (TextView)bindings[1];
        this.subtitleView.setTag((Object)null);
        this.setRootTag(root);
        // Click id 1 comes back to onClick; the listener is attached to titleView only during a
        // full refresh.
        this.clickListener = new BindingClickListener(this, 1);
        this.invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only bit 0x8 is needed, because every mask tested in executeBindings includes it, so
            // the next pass rewrites all views.
            this.dirtyFlags = 8L;
        }
        // The included plan layouts keep their own dirty state, so they are refreshed separately.
        this.paymentPlanOne.invalidateAll();
        this.paymentPlanTwo.invalidateAll();
        this.paymentPlanThree.invalidateAll();
        this.paymentPlanFour.invalidateAll();
        this.requestRebind();
    }
    
    @Override
    public final boolean hasPendingBindings() {
        // True while this binding or any of the four included plan bindings still has changes to
        // apply.
        synchronized (this) {
            if (this.dirtyFlags != 0L) {
                return true;
            }
        }
        if (this.paymentPlanOne.hasPendingBindings()) {
            return true;
        }
        if (this.paymentPlanTwo.hasPendingBindings()) {
            return true;
        }
        if (this.paymentPlanThree.hasPendingBindings()) {
            return true;
        }
        if (this.paymentPlanFour.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    
    @Override
    public final boolean setVariable(final int variableId, final Object variable) {
        boolean variableSet = true;
        // Id 31 takes the SubscribeFragment and id 20 the view model; any other id returns false,
        // and an object of the wrong type fails the cast with a ClassCastException.
        if (31 == variableId) {
            this.setLayoutContext((SubscribeFragment)variable);
        }
        else if (20 == variableId) {
            this.setBundleViewModel((InAppPurchaseUtils.BundleViewModel)variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }
    
    public final void setLayoutContext(final SubscribeFragment bundleItem) {
        this.bundleItem = bundleItem;
        synchronized (this) {
            this.dirtyFlags |= 0x2L;
        }
        // Bit 0x2 makes the next pass re-read the primary colour and re-inflate the plan list;
        // requestRebind schedules that pass rather than running it now.
        super.notifyPropertyChanged(31);
        super.requestRebind();
    }
    
    public final void setBundleViewModel(final InAppPurchaseUtils.BundleViewModel clickHandler) {
        this.clickHandler = clickHandler;
        synchronized (this) {
            // Bit 0x4 re-reads the title, image, description, plans and expanded state; the colour
            // is left alone because its mask, 0xA, leaves this bit out.
            this.dirtyFlags |= 0x4L;
        }
        super.notifyPropertyChanged(20);
        super.requestRebind();
    }
    
    @Override
    public final void setLifecycleOwner(final LifecycleOwner lifecycleOwner) {
        // The included plan layouts receive the same owner, so anything they observe follows the
        // same lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        this.paymentPlanOne.setLifecycleOwner(lifecycleOwner);
        this.paymentPlanTwo.setLifecycleOwner(lifecycleOwner);
        this.paymentPlanThree.setLifecycleOwner(lifecycleOwner);
        this.paymentPlanFour.setLifecycleOwner(lifecycleOwner);
    }
    
    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the expanded ObservableBoolean registered in executeBindings; changes on any
        // other slot are ignored.
        switch (localFieldId) {
            case 0: {
                return this.onChangeState(fieldId);
            }
            default: {
                return false;
            }
        }
    }
    
    private boolean onChangeState(final int fieldId) {
        // Only fieldId 0 sets bit 0x1; returning true tells the base class that a rebind is
        // needed.
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    
    @Override
    protected final void executeBindings() {
        long dirtyFlags = 0L;
        int titleLines = 0;
        String titleText = null;
        String iconUrl = null;
        String subtitleText = null;
        List planItems = null;
        boolean expanded = false;
        int primaryColour = 0;
        synchronized (this) {
            // Taking and clearing the flags inside the lock means a change that arrives during the
            // pass sets fresh bits for the next pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        final SubscribeFragment bundleItem = this.bundleItem;
        final InAppPurchaseUtils.BundleViewModel clickHandler = this.clickHandler;
        // The colour is read only for bit 0x2 or 0x8 (mask 0xA) and only when a SubscribeFragment
        // is set; otherwise it stays 0.
        if ((dirtyFlags & 0xEL) != 0L && (dirtyFlags & 0xAL) != 0L && bundleItem != null) {
            primaryColour = bundleItem.getPrimaryColour();
        }
        if ((dirtyFlags & 0xFL) != 0L) {
            // Mask 0xD covers the expanded state, the view model and a full refresh.
            // Re-registering slot 0 here moves the observer to the current view model's
            // ObservableBoolean, or drops it when there is none.
            if ((dirtyFlags & 0xDL) != 0L) {
                ObservableBoolean state = null;
                if (clickHandler != null) {
                    state = clickHandler.getExpanded();
                }
                this.updateRegistration(0, state);
                if (state != null) {
                    expanded = state.get();
                }
                if ((dirtyFlags & 0xDL) != 0L) {
                    if (expanded) {
                        dirtyFlags |= 0x20L;
                    }
                    else {
                        dirtyFlags |= 0x10L;
                    }
                }
                // Collapsed shows 3 lines, and expanded uses 9999 as an effectively unlimited
                // count. With no view model, expanded stays false and the limit is 3.
                titleLines = (expanded ? 9999 : 3);
            }
            // Mask 0xC means only a new view model or a full refresh re-reads the title, image and
            // description.
            if (((dirtyFlags & 0xCL) != 0L) && (clickHandler != null)) {
                titleText = clickHandler.getTitle();
                iconUrl = clickHandler.getImageUrl();
                subtitleText = clickHandler.getDescription();
            }
            if (((dirtyFlags & 0xEL) != 0L) && (clickHandler != null)) {
                planItems = clickHandler.getPlans();
            }
        }
        // The description goes into titleView as HTML and the title into subtitleView; with no
        // view model, both receive null.
        if ((dirtyFlags & 0xCL) != 0L) {
            ViewBindings.setHtmlText(this.titleView, subtitleText);
            ViewBindings.loadImage(this.iconView, iconUrl);
            TextViewBindingAdapter.setText(this.subtitleView, titleText);
        }
        if ((dirtyFlags & 0xDL) != 0L) {
            this.titleView.setMaxLines(titleLines);
        }
        if ((dirtyFlags & 0x8L) != 0L) {
            // The listener never depends on data, so it is attached only on a full refresh.
            this.titleView.setOnClickListener(this.clickListener);
        }
        if ((dirtyFlags & 0xEL) != 0L) {
            // This runs for a new view model, a new SubscribeFragment or a full refresh; either
            // the plan list or the fragment may be null here.
            ViewBindings.inflateEntries(this.plansContainer, planItems, bundleItem);
        }
        // View.setBackground needs API 16, so older builds skip the colour. Example:
        // setLayoutContext sets 0x2, which matches 0xA, so the fragment's primary colour becomes
        // the subtitle background.
        if (((dirtyFlags & 0xAL) != 0L) && (getBuildSdkInt() >= 16)) {
            this.subtitleView.setBackground(Converters.convertColorToDrawable(primaryColour));
        }
        // The included plan bindings apply their own pending changes after this binding's views
        // are updated.
        executeBindingsOn(this.paymentPlanOne);
        executeBindingsOn(this.paymentPlanTwo);
        executeBindingsOn(this.paymentPlanThree);
        executeBindingsOn(this.paymentPlanFour);
    }
    
    @Override
    public final void onClick(final int localFieldId, final View callbackArg_0) {
        boolean javaLangObjectNull = false;
        InAppPurchaseUtils.BundleViewModel clickHandler = this.clickHandler;
        // Clicks arriving with no view model set are ignored.
        javaLangObjectNull = (clickHandler != null);
        if (javaLangObjectNull) {
            // Toggling notifies slot 0, which sets bit 0x1, so the next pass changes only the
            // title's line limit.
            clickHandler.toggleExpanded();
        }
    }
    
    public static BundleDetailBinding inflate(final LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    
    private static BundleDetailBinding inflate(final LayoutInflater inflater, final DataBindingComponent bindingComponent) {
        // The view is inflated with no parent and not attached, so the caller must add the root
        // view itself.
        return bind(inflater.inflate(R.layout.bundle_detail, null, false), bindingComponent);
    }
    
    private static BundleDetailBinding bind(final View view, final DataBindingComponent bindingComponent) {
        // The root must carry the tag that data binding places on the bundle_detail root; any
        // other view throws instead of being bound.
        if (!"layout/bundle_detail_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new BundleDetailBinding(bindingComponent, view);
    }
    
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(11);
        BundleDetailBinding.sIncludes.setIncludes(4, new String[] { "item_bundle_payment_plan", "item_bundle_payment_plan", "item_bundle_payment_plan", "item_bundle_payment_plan" }, new int[] { 5, 6, 7, 8 }, new int[] { R.layout.item_bundle_payment_plan, R.layout.item_bundle_payment_plan, R.layout.item_bundle_payment_plan, R.layout.item_bundle_payment_plan });
        (sViewsWithIds = new SparseIntArray()).put(R.id.guide_start, 9);
        BundleDetailBinding.sViewsWithIds.put(R.id.guide_end, 10);
    }
}
