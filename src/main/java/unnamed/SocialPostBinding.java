/*
 * Binds a social post card. The avatar image, author name, content text, formatted date and like
 * icon come from the view model, while the colour of links in the content comes from the
 * presenter's bundle source highlight colour. setViewModel marks bit 1, setPresenter marks bit 2
 * and invalidateAll marks bit 4. executeBindings copies and clears those bits, re-reads view model
 * values under mask 5 and presenter values under mask 6, and pushes only those groups to the
 * views.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.percent.PercentFrameLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.listviewitem.SocialPostViewModel;

import java.util.Date;

public final class SocialPostBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds;

    static {
        // The card and separator carry no expressions and are found by id into slots 6 and 7,
        // after the six tagged views in slots 0 to 5.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.card, 6);
        sViewsWithIds.put(R.id.separator, 7);
    }

    private long dirtyFlags = -1;

    public final TextView nameView;

    public final CardView cardView;

    public final ImageView avatarView;

    public final AppCompatImageView likeIcon;

    private final PercentFrameLayout rootLayout;

    private final TextView dateView;

    public final View separator;

    public final TextView contentView;

    private SocialPostViewModel viewModel;

    private BundlesHost presenter;

    public SocialPostBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 8 slots: six tagged views plus the two ids above.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.nameView = (TextView) bindings[3];
        this.nameView.setTag(null);
        this.cardView = (CardView) bindings[6];
        this.avatarView = (ImageView) bindings[1];
        this.avatarView.setTag(null);
        this.likeIcon = (AppCompatImageView) bindings[4];
        this.likeIcon.setTag(null);
        this.rootLayout = (PercentFrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.dateView = (TextView) bindings[5];
        this.dateView.setTag(null);
        this.separator = (View) bindings[7];
        this.contentView = (TextView) bindings[2];
        this.contentView.setTag(null);
        setRootTag(root);


        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 4 is in both masks, so a full rebind refreshes the view model group and the link
            // colour together.
            dirtyFlags = 4;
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
        // Ids 44 and 11 map to bits 1 and 2 through the setters; any other id returns false.
        if (44 == variableId) {
            setViewModel((SocialPostViewModel) variable);
        } else if (11 == variableId) {
            setPresenter((BundlesHost) variable);
        } else {
            variableSet = false;
        }

        return variableSet;
    }

    public final void setViewModel(final SocialPostViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            dirtyFlags |= 1;
        }
        notifyPropertyChanged(44);
        super.requestRebind();
    }

    public final void setPresenter(final BundlesHost presenter) {
        this.presenter = presenter;
        synchronized (this) {
            dirtyFlags |= 2;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    protected final void executeBindings() {
        long sDirtyFlags;
        synchronized (this) {
            sDirtyFlags = dirtyFlags;
            // Copying and clearing under the lock lets setters that run during the pass schedule
            // another rebind instead of being dropped.
            dirtyFlags = 0;
        }
        final SocialPostViewModel viewModel = this.viewModel;
        final BundlesHost presenter = this.presenter;

        String viewModelAvatarUrl = null;
        String viewModelName = null;
        int viewModelLikeIconResource = 0;
        String viewModelContent = null;
        String formattedDate = null;
        Date viewModelDate = null;
        Integer viewModelLikeIcon = null;
        ArtistColours presenterBundleSource = null;
        Integer presenterBundleSourceHighlightColour = null;
        int presenterBundleSourceHighlightColourValue = 0;
        // 5 is bits 1 and 4, so view model values are re-read only for a new view model or a full
        // rebind.
        if ((sDirtyFlags & 5) != 0) {

            if (viewModel != null) {
                viewModelAvatarUrl = viewModel.getAvatarUrl();
                viewModelName = viewModel.getName();
                viewModelContent = viewModel.getContent();
                viewModelDate = viewModel.getDate();
                viewModelLikeIcon = viewModel.getLikeIconResource();
            }

            // read dateView.getResources().getString(R.string.format_display_date, viewModel.date)
            formattedDate = this.dateView.getResources().getString(R.string.format_display_date, viewModelDate);

            // read ViewDataBinding.safeUnbox(viewModel.likeIconResource)
            viewModelLikeIconResource = ViewDataBinding.safeUnbox(viewModelLikeIcon);
        }
        // 6 is bits 2 and 4. A null presenter or bundle source leaves the colour null, which the
        // unbox below turns into 0.
        if ((sDirtyFlags & 6) != 0) {

            if (presenter != null) {
                // read presenter.getBundleSource()
                presenterBundleSource = presenter.getBundleSource();
            }


            if (presenterBundleSource != null) {
                // read presenter.getBundleSource().highlightColour
                presenterBundleSourceHighlightColour = presenterBundleSource.highlightColour;
            }


            // read ViewDataBinding.safeUnbox(presenter.getBundleSource().highlightColour)
            presenterBundleSourceHighlightColourValue = ViewDataBinding.safeUnbox(presenterBundleSourceHighlightColour);
        }

        // All five view model views update together under one mask, even when only one value has
        // changed.
        if ((sDirtyFlags & 5) != 0) {
            TextViewBindingAdapter.setText(this.nameView, viewModelName);
            ViewBindings.loadImage(this.avatarView, viewModelAvatarUrl);
            this.likeIcon.setImageResource(viewModelLikeIconResource);
            TextViewBindingAdapter.setText(this.dateView, formattedDate);
            TextViewBindingAdapter.setText(this.contentView, viewModelContent);
        }
        if ((sDirtyFlags & 6) != 0) {
            // With no colour available this sets 0, which as an ARGB colour int is fully
            // transparent.
            this.contentView.setLinkTextColor(presenterBundleSourceHighlightColourValue);
        }
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The constructor registered no observable fields (count 0), so field changes never mark
        // this binding dirty.
        return false;
    }

}
