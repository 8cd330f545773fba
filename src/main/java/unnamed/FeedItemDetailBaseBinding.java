/*
 * Shared base for the landscape and portrait post-detail bindings. It holds one field for each
 * view either layout can have, plus the feed item view model that both subclasses hand to the
 * included post-top binding. Each subclass resolves its own views first and passes null for those
 * its layout lacks, so a field such as appBarLayout or postTopContainer may be null depending on
 * the subclass.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.percent.PercentFrameLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.supapass.android.player.ui.listviewitem.FeedItemViewModel;

public abstract class FeedItemDetailBaseBinding extends ViewDataBinding {
    public final AppBarLayout appBarLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final FrameLayout contentWrapper;
    public final FeedItemVideoBinding includePostTop;
    public final FrameLayout postTopContainer;
    public final FrameLayout videoFragmentContainer;
    public final RecyclerView feedItemDetailList;
    public final PercentFrameLayout scaleContent;
    protected FeedItemViewModel feedItemViewModel;

    protected FeedItemDetailBaseBinding(final DataBindingComponent component, final View view, final FrameLayout postTopContainer, final FeedItemVideoBinding includePostTop, final AppBarLayout appBarLayout, final CoordinatorLayout coordinatorLayout, final RecyclerView feedItemDetailList, final FrameLayout contentWrapper, final PercentFrameLayout scaleContent, final FrameLayout videoFragmentContainer) {
        // One observable local field, handled as id 0 by each subclass's onFieldChange.
        super(component, view, 1);
        this.postTopContainer = postTopContainer;
        this.includePostTop = includePostTop;
        // Links the included post-top binding to this one as its container, so its rebind requests
        // are routed through this binding.
        this.setContainedBinding(this.includePostTop);
        this.appBarLayout = appBarLayout;
        this.coordinatorLayout = coordinatorLayout;
        this.feedItemDetailList = feedItemDetailList;
        this.contentWrapper = contentWrapper;
        this.scaleContent = scaleContent;
        this.videoFragmentContainer = videoFragmentContainer;
    }
}
