/*
 * Data binding for a video collection's header row. Each setter either marks a dirty bit and
 * requests a rebind, or only stores its value. executeBindings snapshots and clears the bits under
 * the lock, then sets the title text only when the collection bit or the full-rebind bit is
 * present. The grid context is accepted as a variable but drives no view, and the collection image
 * is mapped by id but never written here.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.database.model.VideoCollection;

/**
 * Binds a video collection's header row: its title. The image is loaded by the holder. Dirty bits:
 * 0x1 collection, 0x2 full rebind.
 */
public final class VideoCollectionHeaderBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // ivCollectionImage has an id and no expression, so it is found by id into slot 2 and
        // keeps its tag.
        sViewsWithIds.put(R.id.ivCollectionImage, 2);
    }

    public final TextView titleView;
    public final ImageView ivCollectionImage;
    private final LinearLayout rootLayout;
    private VideoCollection videoCollection;
    private GridContext gridContext;
    /**
     * All bits start set until the constructor's invalidateAll narrows them to 0x2.
     */
    private long dirtyFlags = -1L;

    public VideoCollectionHeaderBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView = (TextView) bindings[1];
        this.titleView.setTag(null);
        this.ivCollectionImage = (ImageView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 is the full-rebind bit, so the title is written even before any collection has
            // been set.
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
        // Ids 20 and 40 go to their setters; other ids return false so the caller knows this
        // layout lacks them.
        if (20 == variableId) {
            setVideoCollection((VideoCollection) variable);
        } else if (40 == variableId) {
            setGridContext((GridContext) variable);
        } else {
            return false;
        }
        return true;
    }

    public final void setVideoCollection(final VideoCollection videoCollection) {
        this.videoCollection = videoCollection;
        synchronized (this) {
            this.dirtyFlags |= 0x1L;
        }
        // Listeners hear of the collection change before the rebind is scheduled.
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    public final void setGridContext(final GridContext gridContext) {
        // Stored without a dirty bit, since executeBindings does not read it.
        this.gridContext = gridContext;
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected final void executeBindings() {
        // The snapshot is taken and cleared under the lock, so a setter racing in afterwards
        // leaves its bit for the next pass.
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        final VideoCollection videoCollection = this.videoCollection;
        String title = null;
        // 0x3 covers the collection (0x1) and the full rebind (0x2). On the first pass the flags
        // are 0x2, so a null collection leaves title null and the TextView gets null text.
        if ((dirtyFlags & 0x3L) != 0L && videoCollection != null) {
            title = videoCollection.title;
        }
        if ((dirtyFlags & 0x3L) != 0L) {
            // Written whenever either bit is set, including the case where title is null, so a
            // cleared collection also clears the text.
            TextViewBindingAdapter.setText(this.titleView, title);
        }
    }
}
