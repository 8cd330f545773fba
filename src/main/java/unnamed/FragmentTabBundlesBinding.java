/*
 * Binds the bundles tab: two recycler lists (all bundles and subscribed bundles), a hint, an
 * empty-state group, a loading spinner and an error text. Five variables arrive through
 * setVariable or typed setters, each setting one dirty bit and requesting a rebind. The two bundle
 * lists are LiveData, and during a bind the loading state and error message LiveData come from
 * BundleListLoader's static getters. All four are registered as observable local fields, so later
 * value changes set a dirty bit. executeBindings takes the bits, recomputes each view's value only
 * when one of its inputs changed, then applies the updates under the same masks; bit 128 marks a
 * full refresh and is in every input mask.
 */
package unnamed;

import android.arch.lifecycle.LiveData;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;

import java.util.List;

public final class FragmentTabBundlesBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Only the swipe container and the subscribed title are found by id (slots 8 and 9); the
     * remaining slots come from binding tags, which the constructor clears.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Observed as local field 1; its current value fills the bundles list and decides the hint's
     * visibility.
     */
    private LiveData<List<InAppPurchaseUtils.BundleViewModel>> bundles;

    private BundleListLoader viewModel;

    /**
     * A null value unboxes to false during a bind, which hides the empty-state group.
     */
    private Boolean subscribed;

    /**
     * Observed as local field 2; its current value fills the subscribed list.
     */
    private LiveData<List<InAppPurchaseUtils.BundleViewModel>> subscribedBundles;

    private BundleListLoader.BundleClickListener handler;
    /**
     * Every bit set until invalidateAll in the constructor replaces it with 128.
     */
    private long dirtyFlags = -1L;
    public final SwipeRefreshLayout bundlesSwipeContainer;
    public final ConstraintLayout rootLayout;
    private final FrameLayout loadingContainer;
    private final ProgressBar progressBar;
    private final TextView emptyText;
    private final Group emptyGroup;
    public final RecyclerView bundlesList;
    public final RecyclerView subscribedList;
    public final TextView subscribedHint;
    public final TextView subscribedTitle;

    static {
        sViewsWithIds.put(R.id.bundlesSwipeContainer, 8);
        sViewsWithIds.put(R.id.tv_subscribed, 9);
    }

    public FragmentTabBundlesBinding(DataBindingComponent bindingComponent, View root) {
        // The 4 is the number of observable local fields. Their ids 0 to 3 must match the cases in
        // onFieldChange.
        super(bindingComponent, root, 4);
        // Ten slots and no included layouts.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.bundlesSwipeContainer = (SwipeRefreshLayout) bindings[8];
        this.rootLayout = (ConstraintLayout) bindings[3];
        this.rootLayout.setTag(null);
        this.loadingContainer = (FrameLayout) bindings[0];
        this.loadingContainer.setTag(null);
        this.progressBar = (ProgressBar) bindings[1];
        this.progressBar.setTag(null);
        this.emptyText = (TextView) bindings[2];
        this.emptyText.setTag(null);
        this.emptyGroup = (Group) bindings[6];
        this.emptyGroup.setTag(null);
        this.bundlesList = (RecyclerView) bindings[5];
        this.bundlesList.setTag(null);
        this.subscribedList = (RecyclerView) bindings[7];
        this.subscribedList.setTag(null);
        this.subscribedHint = (TextView) bindings[4];
        this.subscribedHint.setTag(null);
        this.subscribedTitle = (TextView) bindings[9];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 128 is in every input mask, so this recomputes and reapplies every view.
            this.dirtyFlags = 128L;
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
    public final boolean setVariable(int variableId, Object value) {
        boolean variableSet = true;
        // Dispatches known variable ids to their typed setters; a value of the wrong type throws
        // ClassCastException, and unknown ids return false.
        if (7 == variableId) {
            setBundles((LiveData<List<InAppPurchaseUtils.BundleViewModel>>) value);
        } else if (9 == variableId) {
            setViewModel((BundleListLoader) value);
        } else if (42 == variableId) {
            setSubscribed((Boolean) value);
        } else if (46 == variableId) {
            setSubscribedBundles((LiveData<List<InAppPurchaseUtils.BundleViewModel>>) value);
        } else if (8 == variableId) {
            setHandler((BundleListLoader.BundleClickListener) value);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public final void setBundles(LiveData<List<InAppPurchaseUtils.BundleViewModel>> bundles) {
        // Registered as local field 1 before it is stored, so a later value posted to this
        // LiveData sets bit 2 through onChangeBundles.
        updateLiveDataRegistration(1, bundles);
        this.bundles = bundles;
        synchronized (this) {
            // Bit 2 reaches the bundles list (0xc2), the hint (0x82) and the root layout (0xb6).
            this.dirtyFlags |= 2;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    public final void setViewModel(BundleListLoader viewModel) {
        // The view model itself is not observed; bit 16 makes the next pass look up the loading
        // state and error message again and recompute the root layout's visibility.
        this.viewModel = viewModel;
        synchronized (this) {
            this.dirtyFlags |= 16;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    public final BundleListLoader getViewModel() {
        return this.viewModel;
    }

    public final void setSubscribed(Boolean subscribed) {
        this.subscribed = subscribed;
        synchronized (this) {
            // Bit 32 affects only the empty group (0xa0) and the root layout (0xb6).
            this.dirtyFlags |= 32;
        }
        notifyPropertyChanged(42);
        super.requestRebind();
    }

    public final void setSubscribedBundles(LiveData<List<InAppPurchaseUtils.BundleViewModel>> subscribedBundles) {
        // Registered as local field 2; bit 4 reaches the subscribed list (0xc4) and the root
        // layout (0xb6).
        updateLiveDataRegistration(2, subscribedBundles);
        this.subscribedBundles = subscribedBundles;
        synchronized (this) {
            this.dirtyFlags |= 4;
        }
        notifyPropertyChanged(46);
        super.requestRebind();
    }

    public final void setHandler(BundleListLoader.BundleClickListener handler) {
        this.handler = handler;
        synchronized (this) {
            // Bit 64 rebinds both lists (0xc2 and 0xc4) so they pick up the new click handler.
            this.dirtyFlags |= 64;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local fields 0 and 3 are the loading and error-message LiveData registered during
        // executeBindings; 1 and 2 are the bundle lists registered by their setters.
        switch (localFieldId) {
            case 0:
                return onChangeFlag0(fieldId);
            case 1:
                return onChangeBundles(fieldId);
            case 2:
                return onChangeSubscribedBundles(fieldId);
            case 3:
                return onChangeFlag3(fieldId);
        }
        return false;
    }

    private boolean onChangeFlag0(int fieldId) {
        // A loading change sets bit 1, which reapplies the spinner (0x91) and the error text's
        // visibility (0x99).
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeBundles(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeSubscribedBundles(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 4;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeFlag3(int fieldId) {
        // Bit 8 updates the error text and its visibility (0x98 and 0x99).
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 8;
            }
            return true;
        }
        return false;
    }

    @Override
    protected final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            // Reads and resets under the lock so changes arriving during this pass set bits for
            // the next one.
            this.dirtyFlags = 0L;
        }
        LiveData<List<InAppPurchaseUtils.BundleViewModel>> bundles = this.bundles;
        BundleListLoader viewModel = this.viewModel;
        Boolean subscribed = this.subscribed;
        LiveData<List<InAppPurchaseUtils.BundleViewModel>> subscribedBundles = this.subscribedBundles;
        BundleListLoader.BundleClickListener handler = this.handler;
        String message = null;
        List<InAppPurchaseUtils.BundleViewModel> bundlesValue;
        List<InAppPurchaseUtils.BundleViewModel> subscribedBundlesValue;
        boolean bundlesNotNull;
        // Low bits mark changed variables and observables; higher bits record which branch was evaluated.
        if ((dirtyFlags & 0xf6L) != 0L) {
            if ((dirtyFlags & 0xc2L) != 0L) {
                // A null LiveData and a null value both give a null list.
                bundlesValue = bundles != null ? bundles.getValue() : null;
                if ((dirtyFlags & 0x82L) != 0L) {
                    bundlesNotNull = bundlesValue != null;
                    if (bundlesNotNull) {
                        // Bit 0x200 later permits the size check that shows the hint; 0x100 marks
                        // a null list.
                        dirtyFlags |= 0x200L;
                    } else {
                        dirtyFlags |= 0x100L;
                    }
                } else {
                    bundlesNotNull = false;
                }
            } else {
                bundlesValue = null;
                bundlesNotNull = false;
            }
            // Read only when the subscribed list is due for rebinding; otherwise it stays null and
            // is not applied.
            subscribedBundlesValue = (dirtyFlags & 0xc4L) != 0L && subscribedBundles != null ? subscribedBundles.getValue() : null;
        } else {
            bundlesValue = null;
            subscribedBundlesValue = null;
            bundlesNotNull = false;
        }
        LiveData<Boolean> loading;
        Boolean loadingValue;
        int progressVisibility;
        boolean messageNotNull;
        if ((dirtyFlags & 0xbfL) != 0L) {
            if ((dirtyFlags & 0x91L) != 0L) {
                // Looked up only when a view model is set; without one the value is null, unboxes
                // to false and the spinner gets GONE.
                loading = viewModel != null ? BundleListLoader.getLoadingState() : null;
                // Registering again on each such pass keeps local field 0 attached to the loading
                // LiveData currently returned.
                updateLiveDataRegistration(0, loading);
                loadingValue = loading != null ? loading.getValue() : null;
                boolean isLoading = ViewDataBinding.safeUnbox(loadingValue);
                dirtyFlags |= isLoading ? 0x800000L : 0x400000L;
                progressVisibility = isLoading ? View.VISIBLE : View.GONE;
            } else {
                loading = null;
                loadingValue = null;
                // This default is used only when bits 0x91 are clear, and then the spinner is not
                // updated.
                progressVisibility = View.VISIBLE;
            }
            if ((dirtyFlags & 0x99L) != 0L) {
                LiveData<String> messageObservable = viewModel != null ? BundleListLoader.getErrorMessage() : null;
                // Observed as local field 3, so a new message sets bit 8 and schedules a pass.
                updateLiveDataRegistration(3, messageObservable);
                if (messageObservable != null) {
                    message = messageObservable.getValue();
                }
                messageNotNull = message != null;
                dirtyFlags |= messageNotNull ? 0x8000L : 0x4000L;
            } else {
                message = null;
                messageNotNull = false;
            }
        } else {
            message = null;
            loading = null;
            loadingValue = null;
            progressVisibility = View.VISIBLE;
            messageNotNull = false;
        }
        int groupVisibility;
        int rootVisibility;
        if ((dirtyFlags & 0xb6L) != 0L) {
            // A null subscribed flag unboxes to false.
            boolean isSubscribed = ViewDataBinding.safeUnbox(subscribed);
            if ((dirtyFlags & 0xa0L) != 0L) {
                dirtyFlags |= isSubscribed ? 0x20000L : 0x10000L;
            }
            // Example: setSubscribed(false) gives flags 32; 32 & 0xa0 is non-zero and isSubscribed
            // is false, so the empty group gets GONE; setSubscribed(true) gives VISIBLE.
            groupVisibility = (dirtyFlags & 0xa0L) != 0L && !isSubscribed ? View.GONE : View.VISIBLE;
            // Content shows only when a view model is set and BundleListLoader.hasBundles accepts
            // the two lists for the subscribed state; otherwise the root layout is GONE.
            boolean contentVisible = viewModel != null ? BundleListLoader.hasBundles(bundles, subscribedBundles, isSubscribed) : false;
            dirtyFlags |= contentVisible ? 0x800L : 0x400L;
            rootVisibility = contentVisible ? View.VISIBLE : View.GONE;
        } else {
            groupVisibility = View.VISIBLE;
            rootVisibility = View.VISIBLE;
        }
        // Counts as non-empty only when the list was read and found non-null in this pass (bit
        // 0x200) and holds at least one entry.
        boolean bundlesNotEmpty = (dirtyFlags & 0x200L) != 0L && (bundlesValue != null ? bundlesValue.size() : 0) > 0;
        // Likewise the message must be non-null in this pass (bit 0x8000) and have at least one
        // character.
        boolean messageNotEmpty = (dirtyFlags & 0x8000L) != 0L && (message != null ? message.length() : 0) > 0;
        int hintVisibility;
        if ((dirtyFlags & 0x82L) != 0L) {
            if (!bundlesNotNull) {
                bundlesNotEmpty = false;
            }
            dirtyFlags |= bundlesNotEmpty ? 0x200000L : 0x100000L;
            // Example: a bundles list of three entries makes the subscribed hint VISIBLE; an empty
            // or null list makes it GONE.
            hintVisibility = bundlesNotEmpty ? View.VISIBLE : View.GONE;
        } else {
            hintVisibility = View.VISIBLE;
        }
        if ((dirtyFlags & 0x99L) != 0L) {
            if (!messageNotNull) {
                messageNotEmpty = false;
            }
            dirtyFlags |= messageNotEmpty ? 0x2000L : 0x1000L;
        } else {
            messageNotEmpty = false;
        }
        int emptyTextVisibility = View.VISIBLE;
        boolean showMessage;
        // Bit 0x2000 means the message is non-empty; only then is the loading state read again to
        // decide whether the message may show.
        if ((dirtyFlags & 0x2000L) != 0L) {
            if (viewModel != null) {
                loading = BundleListLoader.getLoadingState();
            }
            updateLiveDataRegistration(0, loading);
            // Uses the loading LiveData's current value, or the earlier reading when there is no
            // LiveData; null unboxes to false.
            boolean isLoading = ViewDataBinding.safeUnbox(loading != null ? loading.getValue() : loadingValue);
            if ((dirtyFlags & 0x91L) != 0L) {
                dirtyFlags |= isLoading ? 0x800000L : 0x400000L;
            }
            // The error text stays hidden while loading.
            showMessage = !isLoading;
        } else {
            showMessage = false;
        }
        if ((dirtyFlags & 0x99L) != 0L) {
            if (!messageNotEmpty) {
                showMessage = false;
            }
            dirtyFlags |= showMessage ? 0x80000L : 0x40000L;
            // Example: a five-character message while not loading makes the error text VISIBLE;
            // the same message while loading, or an empty or null message, makes it GONE.
            emptyTextVisibility = showMessage ? View.VISIBLE : View.GONE;
        }
        // Each view is updated only when a bit in its input mask was set, so unchanged views are
        // not touched.
        if ((dirtyFlags & 0xb6L) != 0L)
            this.rootLayout.setVisibility(rootVisibility);
        if ((dirtyFlags & 0x91L) != 0L)
            this.progressBar.setVisibility(progressVisibility);
        if ((dirtyFlags & 0x98L) != 0L)
            TextViewBindingAdapter.setText(this.emptyText, message);
        if ((dirtyFlags & 0x99L) != 0L)
            this.emptyText.setVisibility(emptyTextVisibility);
        if ((dirtyFlags & 0xa0L) != 0L)
            this.emptyGroup.setVisibility(groupVisibility);
        // Both lists use the item_bundle row layout and the same click handler.
        if ((dirtyFlags & 0xc2L) != 0L)
            ViewBindings.setEntries(this.bundlesList, bundlesValue, R.layout.item_bundle, handler);
        if ((dirtyFlags & 0xc4L) != 0L)
            ViewBindings.setEntries(this.subscribedList, subscribedBundlesValue, R.layout.item_bundle, handler);
        if ((dirtyFlags & 0x82L) != 0L)
            this.subscribedHint.setVisibility(hintVisibility);
    }

    public static FragmentTabBundlesBinding inflate(LayoutInflater inflater) {
        // Uses the default binding component set on DataBindingUtil.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    private static FragmentTabBundlesBinding inflate(LayoutInflater inflater, DataBindingComponent component) {
        // Inflated with no parent and not attached, so the caller adds the root to its container.
        return bind(inflater.inflate(R.layout.fragment_tab_bundles, null, false), component);
    }

    private static FragmentTabBundlesBinding bind(View view, DataBindingComponent component) {
        // The root must carry this layout's binding tag; any other view, including one with no
        // tag, throws before a binding is built.
        if (!"layout/fragment_tab_bundles_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentTabBundlesBinding(component, view);
    }
}
