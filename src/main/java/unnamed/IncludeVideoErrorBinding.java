/*
 * Holds the views of the video playback error layout: an icon, a message text and a retry text
 * inside a linear layout, exposed as public fields. It declares no variables and observes no
 * fields, so a bind pass does nothing but clear the dirty flag that invalidateAll set.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;

public final class IncludeVideoErrorBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * The icon, message and retry views are found by id at slots 1 to 3; the container at slot 0
     * comes from its binding tag, which is then cleared.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final ImageView errorIcon;
    private final LinearLayout errorContainer;
    public final TextView errorMessage;
    public final TextView retryButton;
    /**
     * Every bit set until invalidateAll in the constructor sets it to 1.
     */
    private long dirtyFlags = -1;

    static {
        sViewsWithIds.put(R.id.iv_video_playback_error, 1);
        sViewsWithIds.put(R.id.tv_video_playback_error_message, 2);
        sViewsWithIds.put(R.id.tv_video_playback_retry, 3);
    }

    public IncludeVideoErrorBinding(DataBindingComponent bindingComponent, View root) {
        // Zero observable fields, so onFieldChange always returns false.
        super(bindingComponent, root, 0);
        // Four slots and no included layouts.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.errorIcon = (ImageView) bindings[1];
        this.errorContainer = (LinearLayout) bindings[0];
        this.errorContainer.setTag(null);
        this.errorMessage = (TextView) bindings[2];
        this.retryButton = (TextView) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Keeps hasPendingBindings true until the next bind pass, which the enclosing video
            // binding also checks.
            this.dirtyFlags = 1;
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
        // Returns true for any id without storing the value.
        return true;
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected final void executeBindings() {
        // Nothing is bound, so the pass only resets the flag.
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }
}
