/*
 * Data binding for a video row with one variable that no expression reads. The constructor maps
 * the root, the image and the title, then schedules a first pass. The dirty flag only records
 * whether a pass is pending, because executeBindings just clears it. Setting the user presenter
 * neither marks the flag nor requests a rebind.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;

/**
 * Holds one video row: its image and title, which the video's view model fills. Only the user
 * presenter is a variable, and nothing is bound from it.
 */
public final class SearchItemVideoBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // ivImage has an id but no expression, so it is found by id into slot 1 and keeps its tag.
        sViewsWithIds.put(R.id.ivImage, 1);
    }

    public final ImageView ivImage;
    public final TextView titleView;
    private final FrameLayout rootLayout;
    private BundlesHost userPresenter;
    /**
     * All bits start set until the constructor's invalidateAll replaces them with 0x2.
     */
    private long dirtyFlags = -1L;

    public SearchItemVideoBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.ivImage = (ImageView) bindings[1];
        this.titleView = (TextView) bindings[2];
        // titleView is found by its binding tag, which is cleared here. No expression sets its
        // text in this class.
        this.titleView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 marks a full rebind, which clears the flag without updating any view.
            this.dirtyFlags = 0x2L;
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
        // Only the user presenter's id is accepted. Every other id returns false.
        if (11 == variableId) {
            setUserPresenter((BundlesHost) variable);
            return true;
        }
        return false;
    }

    public final void setUserPresenter(final BundlesHost userPresenter) {
        // Stored without a dirty bit, since executeBindings reads no variable.
        this.userPresenter = userPresenter;
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected final void executeBindings() {
        // Nothing is read or written to the views; the pass only ends the pending state.
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
    }
}
