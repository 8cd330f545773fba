/*
 * Binds one subscription plan option. It shows a title line only for free-trial plans, a yearly
 * saving description only for one-year plans, and a select button with price and period tinted in
 * the presenter's primary colour. Setters mark bit 1 (plans list), 2 (presenter) or 4 (plan), and
 * invalidateAll marks 8. executeBindings groups its work by mask: 12 for values read from the plan
 * alone, 10 for the tint, and 15 for the saving message, which needs the plan, the presenter and
 * the whole list. Pressing the button hands the current plan to the presenter's startPurchase.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public final class PlanOptionBinding extends ViewDataBinding implements BindingClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = null;

    private long dirtyFlags = -1;

    /**
     * The full list of offered plans, used only as input to the yearly saving message.
     */
    private List<InAppPurchaseUtils.ProductViewModel> plans;

    private SubscribeFragment presenter;

    private InAppPurchaseUtils.ProductViewModel plan;

    public final TextView titleView;

    private final ConstraintLayout rootLayout;

    public final TextView descriptionView;

    public final AppCompatButton selectButton;

    /**
     * Source id 1 routes button presses to onClick; the listener is attached only during a full
     * rebind.
     */
    private final View.OnClickListener clickListener;

    public PlanOptionBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.titleView = (TextView) bindings[2];
        this.titleView.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.descriptionView = (TextView) bindings[3];
        this.descriptionView.setTag(null);
        this.selectButton = (AppCompatButton) bindings[1];
        this.selectButton.setTag(null);
        setRootTag(root);

        // listeners
        this.clickListener = new BindingClickListener(this, 1);

        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 8 is in every mask, so the first pass fills every view and attaches the click
            // listener.
            dirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    @Override
    public final boolean setVariable(final int variableId, final Object variable) {
        boolean variableSet = true;
        // Ids 22, 23 and 20 map to bits 1, 2 and 4 through the private setters; any other id
        // returns false.
        if (22 == variableId) {
            setPlans((List<InAppPurchaseUtils.ProductViewModel>) variable);
        } else if (23 == variableId) {
            setPresenter((SubscribeFragment) variable);
        } else if (20 == variableId) {
            setPlan((InAppPurchaseUtils.ProductViewModel) variable);
        } else {
            variableSet = false;
        }

        return variableSet;
    }

    private void setPlans(final List<InAppPurchaseUtils.ProductViewModel> plans) {
        this.plans = plans;
        synchronized (this) {
            dirtyFlags |= 1;
        }
        notifyPropertyChanged(22);
        super.requestRebind();
    }

    private void setPresenter(final SubscribeFragment presenter) {
        this.presenter = presenter;
        synchronized (this) {
            dirtyFlags |= 2;
        }
        notifyPropertyChanged(23);
        super.requestRebind();
    }

    private void setPlan(final InAppPurchaseUtils.ProductViewModel plan) {
        this.plan = plan;
        synchronized (this) {
            dirtyFlags |= 4;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    @Override
    protected final void executeBindings() {
        long sDirtyFlags;
        synchronized (this) {
            sDirtyFlags = dirtyFlags;
            dirtyFlags = 0;
        }
        final List<InAppPurchaseUtils.ProductViewModel> plans = this.plans;
        final SubscribeFragment presenter = this.presenter;
        final InAppPurchaseUtils.ProductViewModel plan = this.plan;

        int presenterPrimaryColour = 0;
        boolean planFreeTrial = false;
        // 15 is every bit, but the inner mask 10 limits the colour read to a presenter change or a
        // full rebind; a null presenter leaves the colour at 0.
        if ((sDirtyFlags & 15) != 0) {
            if ((sDirtyFlags & 10) != 0) {
                if (presenter != null) {
                    presenterPrimaryColour = presenter.getPrimaryColour();
                }
            }
        }

        String planSubscriptionPeriodISO = null;
        String planFreeTrialDescription = null;
        String planPriceWithCurrencySymbol = null;
        String planSubscriptionPeriodFriendly = null;
        String titleText = null;
        String buttonText = null;
        String yearlySavingMessage = null;
        boolean planSubscriptionPeriodISOEqualsP1Y = false;
        // 12 is bits 4 and 8. With a null plan every string stays null and freeTrial stays false,
        // so the title is hidden.
        if ((sDirtyFlags & 12) != 0) {

            if (plan != null) {
                // read plan.subscriptionPeriodISO
                planSubscriptionPeriodISO = plan.getSubscriptionPeriodISO();
                // read plan.freeTrial
                planFreeTrial = plan.hasFreeTrial();
                // read plan.freeTrialDescription
                planFreeTrialDescription = plan.getFreeTrialDescription();
                // read plan.subscriptionPeriodFriendly
                planSubscriptionPeriodFriendly = plan.getSubscriptionPeriodFriendly();
                // read plan.priceWithCurrencySymbol
                planPriceWithCurrencySymbol = plan.getPriceWithCurrencySymbol();
            }
            if ((sDirtyFlags & 12) != 0) {
                // Bits above 8 are set only on the local copy, to record which way each condition
                // went; they never reach the dirtyFlags field.
                if (planFreeTrial) {
                    sDirtyFlags |= 128;
                } else {
                    sDirtyFlags |= 64;
                }
            }

            // read plan.subscriptionPeriodISO equals "P1Y"
            planSubscriptionPeriodISOEqualsP1Y = planSubscriptionPeriodISO != null
                    && planSubscriptionPeriodISO.equals("P1Y");
            if ((sDirtyFlags & 12) != 0) {
                if (planSubscriptionPeriodISOEqualsP1Y) {
                    sDirtyFlags |= 32;
                } else {
                    sDirtyFlags |= 16;
                }
            }
        }

        // visibility
        int planFreeTrialVISIBLEGONE = 0;
        if ((sDirtyFlags & 12) != 0) {

            // read plan.freeTrial ? View.VISIBLE : View.GONE
            planFreeTrialVISIBLEGONE = planFreeTrial ? View.VISIBLE : View.GONE;
        }
        // visibility
        int planSubscriptionPeriodISOEqualsP1YVISIBLEGONE = 0;
        if ((sDirtyFlags & 12) != 0) {

            // read plan.subscriptionPeriodISO equals "P1Y" ? View.VISIBLE : View.GONE
            planSubscriptionPeriodISOEqualsP1YVISIBLEGONE = planSubscriptionPeriodISOEqualsP1Y ? View.VISIBLE : View.GONE;
        }

        // Mask 15 means a change to plans, presenter or plan rebuilds the message, because it uses
        // all three plus the root view's context; a null plan leaves it null and clears the
        // description text.
        if ((sDirtyFlags & 15) != 0) {

            if (plan != null) {
                // read plan.formatYearlySavingMessage(getRoot().getContext(), presenter, plans)
                yearlySavingMessage = plan.formatYearlySavingMessage(getRoot().getContext(), presenter, plans);
            }
        }
        // Example with made-up values: description "7 days free", price "4.99" and period "Month"
        // give the title "7 days free then 4.99 / month", with the period lower-cased, and the
        // button "4.99 / Month", with the period kept as given.
        if ((sDirtyFlags & 12) != 0) {

            // read plan.freeTrialDescription + " then "
            String freeTrialPrefix = planFreeTrialDescription + " then ";

            // read plan.priceWithCurrencySymbol + " / "
            String pricePrefix = planPriceWithCurrencySymbol + " / ";

            // read plan.subscriptionPeriodFriendly.toLowerCase()
            String planSubscriptionPeriodFriendlyLowerCase = planSubscriptionPeriodFriendly != null
                    ? planSubscriptionPeriodFriendly.toLowerCase() : null;

            // read plan.priceWithCurrencySymbol + " / " + plan.subscriptionPeriodFriendly
            buttonText = pricePrefix + planSubscriptionPeriodFriendly;

            // read plan.freeTrialDescription + " then " + plan.priceWithCurrencySymbol
            titleText = freeTrialPrefix + planPriceWithCurrencySymbol;

            // read titleText + " / "
            titleText = titleText + " / ";

            // read titleText + " / " + lower-cased plan.subscriptionPeriodFriendly
            titleText = titleText + planSubscriptionPeriodFriendlyLowerCase;
        }

        if ((sDirtyFlags & 12) != 0) {
            TextViewBindingAdapter.setText(this.titleView, titleText);
            this.titleView.setVisibility(planFreeTrialVISIBLEGONE);
            // The description's visibility follows the one-year check under mask 12, while its
            // text is set under mask 15 below.
            this.descriptionView.setVisibility(planSubscriptionPeriodISOEqualsP1YVISIBLEGONE);
            TextViewBindingAdapter.setText(this.selectButton, buttonText);
        }
        if ((sDirtyFlags & 15) != 0) {
            TextViewBindingAdapter.setText(this.descriptionView, yearlySavingMessage);
        }
        if ((sDirtyFlags & 10) != 0) {
            // The colour is boxed for the adapter; with no presenter, 0 is what is passed as the
            // tint.
            ViewBindings.setBackgroundTint(this.selectButton, Integer.valueOf(presenterPrimaryColour));
        }
        if ((sDirtyFlags & 8) != 0) {
            this.selectButton.setOnClickListener(clickListener);
        }
    }

    @Override
    public final void onClick(final int sourceId, final View callbackArg_0) {
        final SubscribeFragment presenter = this.presenter;
        final InAppPurchaseUtils.ProductViewModel plan = this.plan;

        // The plan is read at press time and may be null; without a presenter the press does
        // nothing.
        final boolean presenterNotNull = presenter != null;
        if (presenterNotNull) {
            presenter.startPurchase(plan);
        }
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields were registered (count 0), so this always returns false.
        return false;
    }

}
