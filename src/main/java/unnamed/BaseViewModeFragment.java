/*
 * Keeps a browse list fragment in either list or grid view mode, stored as a string fragment
 * argument under "view_mode" and mirrored into two observable values: the mode itself and a list
 * flag. onCreateView reads the argument and seeds both observables. The toggle menu item goes
 * through onOptionsItemSelected to toggleViewMode and applyViewMode. applyViewMode saves the
 * argument first, then updates both observables, then calls the onViewModeChanged hook that
 * subclasses may override. The toggle icon shows the mode a tap would switch to, and it is
 * refreshed after each toggle.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.supapass.android.player.creativetrade.R;

import java.util.HashMap;
import java.util.logging.Level;

public abstract class BaseViewModeFragment extends BrowseListFragment implements ViewModeHost {

    private final Logger logger;
    private HashMap viewCache;
    private final ObservableValue<Boolean> isListState;
    private final ObservableValue<ViewMode> viewModeState;

    public static final Companion companion = new Companion((byte) 0);

    public BaseViewModeFragment() {
        this.logger = new Logger(Level.FINE, this);
        // Registers "view_mode" in the inherited argumentKeys list; getViewModeArgument and
        // saveViewModeArgument read and write this same key.
        this.argumentKeys.add("view_mode");
        // Without this call, Android never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment, so the toggle item would not be shown.
        setHasOptionsMenu(true);
        // Both observables start as LIST so that getViewMode has a non-null value before
        // onCreateView replaces it with the argument's mode.
        this.viewModeState = new ObservableValue<>(ViewMode.LIST);
        this.isListState = new ObservableValue<>(true);
    }

    public final ObservableValue<ViewMode> getViewModeState() {
        return this.viewModeState;
    }

    public final ObservableValue<Boolean> getIsListState() {
        return this.isListState;
    }

    private final void toggleViewMode() {
        // Flips between the two modes: LIST becomes GRID, and any other mode becomes LIST.
        applyViewMode(getViewMode() == ViewMode.LIST ? ViewMode.GRID : ViewMode.LIST);
    }

    private void applyViewMode(ViewMode newViewMode) {
        Intrinsics.checkParameterIsNotNull(newViewMode, "newViewMode");
        if (this.logger.isDebugEnabled()) {
            new StringBuilder("called with newViewMode: ").append(newViewMode);
        }
        ViewMode oldViewMode = getViewMode();
        // The argument is written before the observables change, so a recreated view starts in the
        // new mode when onCreateView reads the argument back.
        saveViewModeArgument(newViewMode);
        shouldAnimateViewModeChange(oldViewMode, newViewMode);
        this.viewModeState.set(newViewMode);
        // isListState must stay in step with viewModeState; every place that sets one also sets
        // the other.
        this.isListState.set(newViewMode == ViewMode.LIST);
        // Subclasses receive both modes after the state has changed, so getViewMode already
        // returns newViewMode inside the hook.
        onViewModeChanged(oldViewMode, newViewMode);
    }

    public final ViewMode getViewMode() {
        ViewMode value = this.viewModeState.get();
        if (value == null) {
            // A null mode throws here instead of returning null, so callers can compare the result
            // directly.
            Intrinsics.throwNpe();
        }
        return value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        // The superclass builds the view first; the mode is seeded afterwards from the argument.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The "view_mode" argument must already be set to a valid mode name; a missing value or an
        // unknown name throws from getViewModeArgument.
        ViewMode initialViewMode = getViewModeArgument();
        if (this.logger.isDebugEnabled()) {
            new StringBuilder("initialViewMode from getArgumentViewMode(): ").append(initialViewMode);
        }
        this.viewModeState.set(initialViewMode);
        this.isListState.set(initialViewMode == ViewMode.LIST);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // A null menu is logged at warn level, and the method returns without touching any item.
        if (menu == null) {
            if (this.logger.isWarnEnabled()) {
                this.logger.warn("onCreateOptionsMenu()", "null menu passed.", new Throwable());
                return;
            }
            return;
        }
        // The toggle item must already be in the menu; if it is missing, only a warning with a
        // captured stack trace is logged.
        MenuItem findItem = menu.findItem(R.id.menu_item_toggle_grid);
        if (findItem != null) {
            updateToggleIcon(findItem);
            findItem.setVisible(true);
        } else if (this.logger.isWarnEnabled()) {
            this.logger.warn("onCreateOptionsMenu()", "toggleGridMenuItem not found.", new Throwable());
        }
    }

    private final void updateToggleIcon(MenuItem toggleGridMenuItem) {
        Intrinsics.checkParameterIsNotNull(toggleGridMenuItem, "toggleGridMenuItem");
        // The icon shows the target mode, so in LIST mode the grid icon is shown, and the list
        // icon otherwise.
        toggleGridMenuItem.setIcon(getViewMode() == ViewMode.LIST ? R.drawable.ic24_toggle_grid : R.drawable.ic24_toggle_list);
        Toolbar toolbar = getActionBarCastActivity().getToolbar();
        Intrinsics.checkExpressionValueIsNotNull(toolbar, "actionBarCastActivity.getToolbar()");
        if (toolbar != null) {
            // The icon is tinted using the toolbar's context.
            UiUtils.tintMenuIcon(toolbar.getContext(), toggleGridMenuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.logger.isDebugEnabled()) {
            new StringBuilder("called, calling super.onOptionsItemSelected(item: ").append(item).append(")...");
        }
        // The superclass gets the first chance at the item; if it handles it, the toggle is not
        // run.
        boolean itemSelected = super.onOptionsItemSelected(item);
        if (itemSelected) {
            return itemSelected;
        }
        if (item == null || item.getItemId() != R.id.menu_item_toggle_grid) {
            return false;
        }
        // The analytics event is chosen by a case-insensitive match on the runtime class's simple
        // name, and "video" is checked first. For example "VideosFragment" logs the video event
        // and "AlbumListFragment" logs the audio event. Any other name logs nothing, but the mode
        // still toggles.
        String simpleName = getClass().getSimpleName();
        Intrinsics.checkExpressionValueIsNotNull(simpleName, "simpleClassName");
        CharSequence fullClassName = simpleName;
        if (StringsKt.contains(fullClassName, "video", true)) {
            getPlayerApplication().logAnalyticsEvent(Analytics.AnalyticsEvent.video_view_mode_toggled);
        } else if (StringsKt.contains(fullClassName, "album", true) || StringsKt.contains(fullClassName, "track", true)) {
            getPlayerApplication().logAnalyticsEvent(Analytics.AnalyticsEvent.audio_view_mode_toggled);
        }
        // The mode is toggled before the icon is refreshed, so the icon reflects the new mode.
        toggleViewMode();
        updateToggleIcon(item);
        return true;
    }

    private final ViewMode getViewModeArgument() {
        String argumentValue = getStringArgument("view_mode");
        Intrinsics.checkExpressionValueIsNotNull(argumentValue, "getStringArgument(ARG_VIEW_MODE)");
        // Parses the stored text with valueOf; it throws IllegalArgumentException if the text is
        // not a mode name.
        return ViewMode.valueOf(argumentValue);
    }

    public final void saveViewModeArgument(ViewMode viewMode) {
        Intrinsics.checkParameterIsNotNull(viewMode, "viewMode");
        if (this.logger.isDebugEnabled()) {
            new StringBuilder("setting viewMode arg: ").append(viewMode.toString());
        }
        // Stores toString(); getViewModeArgument parses it back with valueOf, so the two forms
        // must match.
        setStringArgumentValue("view_mode", viewMode.toString());
    }

    private static boolean shouldAnimateViewModeChange(ViewMode oldViewMode, ViewMode newViewMode) {
        Intrinsics.checkParameterIsNotNull(oldViewMode, "oldViewMode");
        Intrinsics.checkParameterIsNotNull(newViewMode, "newViewMode");
        return false;
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    /**
     * Empty hook; subclasses override it to react after applyViewMode has updated the state.
     */
    public void onViewModeChanged(ViewMode oldViewMode, ViewMode newViewMode) {
        Intrinsics.checkParameterIsNotNull(oldViewMode, "oldViewMode");
        Intrinsics.checkParameterIsNotNull(newViewMode, "newViewMode");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the superclass has torn the view down.
        clearViewCache();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
