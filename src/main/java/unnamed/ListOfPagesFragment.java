/*
 * Shows the WEB-type items of an artist's LIST tab as a bound list, and opens a tapped item in a
 * WebViewFragment placed over that list. getWebItems flattens the tab's groups and filters them by
 * type. onCreateView and updateItems both push that list into the binding and recompute
 * anyItemLocked, which getItemVisibility then reads for each row. A subscription made in
 * onCreateView reruns updateItems whenever the application reports a reloaded artist list or a
 * user change; binding is null outside the view's lifetime, so late refreshes do nothing.
 * onItemClicked and onBackPressed share childFragmentTag to add the child page and later find or
 * remove it.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.config.model.Group;
import com.supapass.android.player.config.model.ListItem;
import com.supapass.android.player.config.model.TabType;
import com.supapass.android.player.creativetrade.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public final class ListOfPagesFragment extends SupaPassPlayerBaseFragment {
    /**
     * Static bridge that lets the anonymous subscriber in onCreateView reach the private
     * updateItems.
     */
    public static final void refreshItems(ListOfPagesFragment listOfPagesFragment) {
        listOfPagesFragment.updateItems();
    }
    /**
     * Generated binding for the list layout. It is set in onCreateView and nulled first in
     * onDestroyView, so updateItems skips any refresh that arrives after the view is gone.
     */
    private ListOfPagesFragmentBinding binding;
    /**
     * onItemClicked adds the child page under this tag and onBackPressed looks it up again, so
     * both depend on the same value.
     */
    private final String childFragmentTag = "LIST_OF_PAGES_FRAGMENT_CHILD_FRAGMENT";
    private final Logger logger10 = new Logger(this);

    private HashMap itemCache;

    /**
     * True while at least one shown item is locked. It starts true and is recomputed each time a
     * list is pushed into the binding.
     */
    private boolean anyItemLocked = true;

    /**
     * Appends every group's items in group order into one collection, then keeps only those whose
     * type is WEB, preserving that order. With a null or empty group list it returns an empty list
     * instead.
     */
    private List<ListItem> getWebItems() {
        final Integer artistId = getArtistId();
        // Throws if the fragment has no artist id, because the tab lookup needs an int.
        Intrinsics.checkExpressionValueIsNotNull(artistId, "argumentArtistId");
        final List<Group> groups = ChannelFragment.findTab(TabType.LIST, artistId.intValue()).getGroups();
        if (groups != null && !groups.isEmpty()) {
            final Collection<ListItem> allItems = new ArrayList<>();
            for (Group group : groups)
            {
                CollectionsKt.addAll(allItems, group.getItems());
            }
            final Collection<ListItem> webItems = new ArrayList<>();
            for (ListItem listItem : allItems)
            {
                if (listItem.getType() == TabType.WEB)
                {
                    webItems.add(listItem);
                }
            }
            final List<ListItem> list = (List<ListItem>) webItems;
            if (this.logger10.isDebugEnabled())
            {
                new StringBuilder("webItems: ").append(list);
            }
            return list;
        }
        return CollectionsKt.emptyList();
    }

    /**
     * Walks the list in order until an item's locked flag equals Boolean.TRUE, and reports whether
     * one was found. A null or FALSE flag counts as unlocked, and an empty list gives false.
     * Example: flags [null, false, true] stop at the third item and return true.
     */
    private static boolean hasLockedItem(List<ListItem> list) {
        final Iterator<ListItem> iterator = list.iterator();
        Object o;
        do {
            if (!iterator.hasNext()) {
                o = null;
                break;
            }
            o = iterator.next();
        } while (!Intrinsics.areEqual(((ListItem) o).getLocked(), Boolean.valueOf(true)));
        return o != null;
    }

    /**
     * Refresh path for the subscription: re-reads the web items and pushes them and the new lock
     * state, but only while a binding exists.
     */
    private final void updateItems() {
        final ListOfPagesFragmentBinding binding = this.binding;
        if (binding != null) {
            final List<ListItem> webItems = this.getWebItems();
            if (this.logger10.isDebugEnabled()) {
                new StringBuilder("binding is set, updating items with: ").append(webItems);
            }
            binding.setPages(webItems);
            this.anyItemLocked = hasLockedItem(webItems);
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater,
                                   final ViewGroup viewGroup,
                                   final Bundle savedInstanceState) {
        // Throws if inflater is null.
        Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        this.binding = ListOfPagesFragmentBinding.inflate(layoutInflater);
        final List<ListItem> webItems = this.getWebItems();
        if (this.logger10.isDebugEnabled()) {
            new StringBuilder(
                    "user logged in: ").append(this.getPlayerApplication().isUserLoggedIn())
                    .append(", creating view with webItems: ").append(webItems);
        }
        final ListOfPagesFragmentBinding binding = this.binding;
        // Throws a NullPointerException if inflation produced no binding, before any use of it.
        if (binding == null) {
            Intrinsics.throwNpe();
        }
        binding.setPages(webItems);
        // Recomputed from the same list just set on the binding, so row visibility matches the
        // pages shown.
        this.anyItemLocked = hasLockedItem(webItems);
        // Gives the layout this fragment as its view model object.
        binding.setPagesViewModel(this);
        final SupaPassPlayerApplication supaPassPlayerApplication = this.getPlayerApplication();
        Intrinsics.checkExpressionValueIsNotNull(supaPassPlayerApplication, "supaPassPlayerApplication");
        final Observable<Object> artistListReloaded = supaPassPlayerApplication.getArtistListReloaded();
        // Merges artist-list reloads with user changes (mapped through NullMapper) and ties the
        // subscription to this fragment's lifecycle through bindToLifecycle. Emissions are
        // delivered on the main thread, so updateItems touches the binding there; the emitted
        // value itself is ignored.
        artistListReloaded.mergeWith(supaPassPlayerApplication.getUserChanges().map(NullMapper.INSTANCE)).compose((Observable.Transformer<? super Object, ? extends Object>)this.bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public final void call(final Object o) {
                this.refresh();
            }

            private void refresh() {
                ListOfPagesFragment.refreshItems(ListOfPagesFragment.this);
            }
        });
        return binding.getRoot();
    }

    @Override
    public final void onDestroyView() {
        // Cleared before super and clearCache, so any refresh still in flight finds no binding and
        // does nothing.
        this.binding = null;
        super.onDestroyView();
        this.clearCache();
    }

    /**
     * Locked items go to the application together with the clicked view and artist id instead of
     * opening. An unlocked WEB item gets a new WebViewFragment holding its URL under
     * ARG_WEBVIEW_URL; any other type leaves supaPassPlayerBaseFragment null, and nothing happens.
     */
    public final void onItemClicked(final View view, final ListItem listItem) {
        Intrinsics.checkParameterIsNotNull(view, "v");
        Intrinsics.checkParameterIsNotNull(listItem, "item");
        if (this.logger10.isDebugEnabled()) {
            new StringBuilder("clicked item: ").append(listItem);
        }
        // Only an explicit Boolean.TRUE counts as locked; a null flag is treated as unlocked.
        if (Intrinsics.areEqual(listItem.getLocked(), Boolean.valueOf(true))) {
            final SupaPassPlayerApplication supaPassPlayerApplication = this.getPlayerApplication();
            final Integer artistId = this.getArtistId();
            this.getArtistPrimaryColour();
            supaPassPlayerApplication.onLockedItemClicked(view, artistId);
        }
        else {
            SupaPassPlayerBaseFragment supaPassPlayerBaseFragment = null;
            switch (listItem.getType()) {
                case WEB:
                    if (this.logger10.isDebugEnabled()) {
                        new StringBuilder(
                                "item type is 'WEB', constructing WebViewFragment with url: '").append(listItem.getUrl()).append('\'');
                    }
                    supaPassPlayerBaseFragment = new WebViewFragment();
                    supaPassPlayerBaseFragment.setStringArgumentValue("ARG_WEBVIEW_URL", listItem.getUrl());
                    break;
                default:
                    break;
            }
            if(supaPassPlayerBaseFragment != null)
            {
                final FragmentTransaction beginTransaction = this.getChildFragmentManager().beginTransaction();
                // Layout direction 1 is View.LAYOUT_DIRECTION_RTL, and the check needs API 17.
                // Right-to-left pages slide in from the left, all others from the right, and the
                // list beneath gets no exit animation.
                if (Build.VERSION.SDK_INT >= 17 && TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == 1) {
                    beginTransaction.setCustomAnimations(R.anim.slide_in_from_left, 0);
                }
                else {
                    beginTransaction.setCustomAnimations(R.anim.slide_in_from_right, 0);
                }
                // Added over the list under childFragmentTag, with no back stack entry, so onBackPressed
                // finds it again and its removal is the whole way back.
                beginTransaction.add(R.id.list_of_pages_fragment_container, supaPassPlayerBaseFragment, this.childFragmentTag).commit();
            }
        }
    }

    /**
     * The child page gets the back press first. If it does not consume it, the child is removed
     * with a slide-out and true is still returned. Only when no child is found under the tag does
     * the press fall through to super.
     */
    @Override
    public final boolean onBackPressed() {
        final Fragment findFragmentByTag = this.getChildFragmentManager().findFragmentByTag(this.childFragmentTag);
        if (SupaPassPlayerApplication.navigationLogger.isDebugEnabled()) {
            new StringBuilder("back pressed, child fragment is: ").append(findFragmentByTag);
        }
        if (findFragmentByTag instanceof SupaPassPlayerBaseFragment) {
            if (SupaPassPlayerApplication.navigationLogger.isDebugEnabled()) {
                new StringBuilder("calling ").append(findFragmentByTag.getClass().getSimpleName()).append(".onBackPressed()...");
            }
            final boolean b = ((SupaPassPlayerBaseFragment)findFragmentByTag).onBackPressed();
            if (SupaPassPlayerApplication.navigationLogger.isDebugEnabled()) {
                new StringBuilder().append(findFragmentByTag.getClass().getSimpleName()).append(".onBackPressed() returned ").append(b).append('.');
            }
            if (b) {
                return true;
            }
            if (SupaPassPlayerApplication.navigationLogger.isDebugEnabled()) {
                new StringBuilder().append(findFragmentByTag.getClass().getSimpleName())
                        .append(" did not handle the back press, removing it...");
            }
            final FragmentTransaction beginTransaction = this.getChildFragmentManager().beginTransaction();
            // Mirrors onItemClicked: the page slides out to the left in right-to-left locales and
            // to the right otherwise.
            if (Build.VERSION.SDK_INT >= 17 && TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == 1) {
                beginTransaction.setCustomAnimations(0, R.anim.slide_out_to_left);
            }
            else {
                beginTransaction.setCustomAnimations(0, R.anim.slide_out_to_right);
            }
            beginTransaction.remove(findFragmentByTag).commit();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Returns View.VISIBLE (0), View.INVISIBLE (4) or View.GONE (8). When any item is locked,
     * locked rows show the view and unlocked rows hide it but keep its space; when nothing is
     * locked, every row collapses it. Example: flags [true, null] give 0 and 4, while [false,
     * null] give 8 and 8.
     */
    public final int getItemVisibility(final ListItem listItem) {
        Intrinsics.checkParameterIsNotNull(listItem, "item");
        if (this.anyItemLocked) {
            return (Intrinsics.areEqual(listItem.getLocked(), Boolean.valueOf(true))) ? 0 : 4;
        }
        return 8;
    }

    private void clearCache() {
        if (this.itemCache != null) {
            this.itemCache.clear();
        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them from
     * saved state.
     */
    public ListOfPagesFragment() {
        super();
    }
}
