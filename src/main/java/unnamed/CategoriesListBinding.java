/*
 * Binds the categories_list layout, a RecyclerView inside a ConstraintLayout, to a LiveData list
 * of CategoryViewModel and a CategoriesFragment. Setting the LiveData registers it in observable
 * slot 0, so both a new LiveData and a change to its value set bit 0x1; the fragment sets 0x2 and
 * invalidateAll sets 0x4. executeBindings reads and clears the bits, fixes the RecyclerView's size
 * on a full refresh and hands the LiveData and fragment to ViewBindings.observeEntries whenever
 * any bit is set.
 */
package unnamed;

import android.arch.lifecycle.MutableLiveData;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;

import com.supapass.android.player.creativetrade.R;

import java.util.List;

public final class CategoriesListBinding extends ViewDataBinding {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    
    private static final SparseIntArray sViewsWithIds;
    
    public final RecyclerView categoriesList;
    
    private final ConstraintLayout rootLayout;
    
    private MutableLiveData<List<CategoryViewModel>> categories;
    
    private CategoriesFragment viewModel;
    
    private long dirtyFlags;
    
    public CategoriesListBinding(final DataBindingComponent bindingComponent, final View root) {
        // One observable slot, used for the categories LiveData.
        super(bindingComponent, root, 1);
        this.dirtyFlags = -1L;
        // Two slots: the root at 0 and the RecyclerView at 1; there are no includes and no views
        // found by id, so both static tables are null.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, CategoriesListBinding.sIncludes, CategoriesListBinding.sViewsWithIds);
        this.rootLayout = (ConstraintLayout)bindings[0];
        this.rootLayout.setTag((Object)null);
        this.categoriesList = (RecyclerView)bindings[1];
        this.categoriesList.setTag((Object)null);
        this.setRootTag(root);
        this.invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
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
        boolean variableSet = true;
        if (10 == variableId) {
            this.setCategories((MutableLiveData<List<CategoryViewModel>>)variable);
        }
        else if (26 == variableId) {
            this.setViewModel((CategoriesFragment)variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }
    
    public final void setCategories(final MutableLiveData<List<CategoryViewModel>> categories) {
        // Registering slot 0 before storing the field moves the observer from the previous
        // LiveData to this one, or removes it for null; value changes then arrive through
        // onFieldChange.
        this.updateLiveDataRegistration(0, categories);
        this.categories = categories;
        synchronized (this) {
            this.dirtyFlags |= 0x1L;
        }
        super.notifyPropertyChanged(10);
        super.requestRebind();
    }
    
    public final MutableLiveData<List<CategoryViewModel>> getCategories() {
        return this.categories;
    }
    
    public final CategoriesFragment getViewModel() {
        return this.viewModel;
    }

    public final void setViewModel(final CategoriesFragment viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            // Bit 0x2 only affects the observeEntries call, whose mask 0x7 includes it.
            this.dirtyFlags |= 0x2L;
        }
        super.notifyPropertyChanged(26);
        super.requestRebind();
    }
    
    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0: {
                return this.onChangeCategories(fieldId);
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Only fieldId 0 sets 0x1, so the next pass calls observeEntries again with the same LiveData.
     */
    private boolean onChangeCategories(final int fieldId) {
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
        long dirtyFlags;
        // The flags are taken and cleared under the lock, so changes that arrive during the pass
        // are kept for the next one.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        final MutableLiveData<List<CategoryViewModel>> categories = this.categories;
        final CategoriesFragment viewModel = this.viewModel;
        if ((dirtyFlags & 0x7L) != 0x0L && (dirtyFlags & 0x5L) != 0x0L && categories != null) {
            categories.getValue();
        }
        // setFixedSize depends on neither variable, so it runs only on a full refresh.
        if ((dirtyFlags & 0x4L) != 0x0L) {
            ViewBindings.setFixedSize(this.categoriesList);
        }
        if ((dirtyFlags & 0x7L) != 0x0L) {
            // The fragment is passed as both of the last two arguments; it and the LiveData may
            // each be null.
            ViewBindings.observeEntries(this.categoriesList, categories, viewModel, viewModel);
        }
    }
    
    public static CategoriesListBinding inflate(final LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    
    private static CategoriesListBinding inflate(final LayoutInflater inflater, final DataBindingComponent bindingComponent) {
        // The view is inflated with no parent and not attached, so the caller adds the root view
        // itself.
        return bind(inflater.inflate(R.layout.categories_list, null, false), bindingComponent);
    }
    
    private static CategoriesListBinding bind(final View view, final DataBindingComponent bindingComponent) {
        // The root must carry the tag that data binding places on the categories_list root; any
        // other view throws instead of being bound.
        if (!"layout/categories_list_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new CategoriesListBinding(bindingComponent, view);
    }
    
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
}
