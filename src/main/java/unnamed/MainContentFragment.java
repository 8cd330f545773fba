/*
 * Base for the main content screens. It keeps its inputs (contextual media id, artist id, list
 * header, primary colour, main flag, search string) in the fragment arguments so they survive
 * recreation, and routes title and header colour to a MediaFragmentListener. onAttach finds that
 * listener on a parent fragment or the activity, and onDetach drops it. onResume, for the main
 * fragment only, updates the title bar and syncs the activity's current media id.
 * showSearchResults adds or removes a search results child fragment, and back presses only
 * collapse an expanded search view.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;

public abstract class MainContentFragment extends SupaPassPlayerBaseFragment
{
    /**
     * Collapsed by clearSearchView on a back press; while it is null, back presses are never
     * handled here.
     */
    SearchView searchView;
    /**
     * Callback contract for the host of these fragments; the title and header calls come from
     * TitleListener.
     */
    public static interface MediaFragmentListener extends TitleListener, MediaBrowserProvider
    {

        /**
         * @param mediaItem to be played.
         */
        void playMediaItem(MediaBrowserCompat.MediaItem mediaItem);

        /**
         * @return media browser
         */
        MediaBrowserCompat getMediaBrowser();

        /**
         * @return the current media browser, without creating one
         */
        MediaBrowserCompat getExistingMediaBrowser();
    }

    public static interface TitleListener
    {
        /**
         * Called by updateTitle2 with either the artists title string or the list header argument,
         * which may be null.
         */
        void setTitle2(CharSequence title);

        /**
         * Receives headerColours.primaryColour from updateTitle2, at most once per fragment while
         * headerColoursSet is false.
         */
        void setHeaderColour(int color);

        void onFragmentReady(MainContentFragment fragment);
    }

    /**
     * getClass() runs on the concrete subclass, so each subclass logs under its own simple name.
     */
    private final Logger logger3 = new Logger("MainContentFragment(" + getClass().getSimpleName() + ")");

    /**
     * Set in onAttach, replaced by init, and cleared in onDetach. updateTitle2 dereferences it
     * without a null check, so titles can only be updated while the fragment is attached.
     */
    private MediaFragmentListener mediaFragmentListener;

    /**
     * The static timing helpers below write only when this logger is set and loggable at
     * timerLevel; otherwise they return without effect.
     */
    private static final Logger timerLogger = null;
    private static final java.util.logging.Level timerLevel = java.util.logging.Level.OFF;

    /**
     * Stops updateTitle2 from pushing the header colour more than once; setHeaderColoursSet can
     * set it early to suppress that push entirely.
     */
    private boolean headerColoursSet = false;

    /**
     * Built from the artist primary colour by loadArtist or setMediaIdAndColours; it stays null
     * while no colour has been given.
     */
    protected ArtistColours headerColours = null;

    protected boolean resultsVisible = false;

    private boolean initCalled = false;

    /**
     * Registers the argument keys this class stores in the inherited argumentKeys collection.
     */
    public MainContentFragment()
    {
        super();

        argumentKeys.add("contextual_media_id");
        argumentKeys.add("artist_id");
        argumentKeys.add("list_header");
        argumentKeys.add("artist_primary_colour");
        argumentKeys.add("main_fragment");
    }

    /**
     * Replaces the listener found in onAttach with the given one, then loads the artist data and
     * header colours through loadArtist. It returns true in every case.
     */
    public boolean init(Context context, MediaFragmentListener mediaFragmentListener, Activity hostActivity, ViewGroup rootView)
    {
        initCalled = true;

        if (logger3.isInfoEnabled())
        {
            logger3.log(java.util.logging.Level.INFO,"MediaBrowserFragment.init()", true, "init()", "called, this: "  + this + ", mMediaFragmentListener: " + mediaFragmentListener);
        }

        this.mediaFragmentListener = mediaFragmentListener;

        loadArtist();

        logger3.log("'" + getArtistId() + "'");

        if (logger3.isInfoEnabled())
        {
            new StringBuilder("done, artistId: ").append(getArtistId()).append(
                    ", this: ").append(this)
                    .append(", mMediaFragmentListener: ")
                    .append(this.mediaFragmentListener)
                    .append(", returning true...");
        }

        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);
        // The child manager restores the search results fragment after recreation, so its
        // container is shown again to match.
        if (getChildManager().findFragmentByTag("FRAGMENT_TAG_SEARCH_RESULTS") != null)
        {
            getView().findViewById(R.id.layout_search_results).setVisibility(View.VISIBLE);
        }
    }

    /**
     * @return first found MediaFragmentListener or the current activity.
     */
    private MediaFragmentListener getArtistJson()
    {
        Fragment parentFragment = getParentFragment();

        if (logger3.isDebugEnabled())
        {
            new StringBuilder("parentFragment: ").append(parentFragment);
        }

        // A parent fragment is used only if it is both a MainContentFragment and a
        // MediaFragmentListener. Otherwise the activity is cast, which throws ClassCastException
        // if it does not implement the interface.
        if (parentFragment != null && parentFragment instanceof MainContentFragment && parentFragment instanceof MediaFragmentListener)
        {
            return (MediaFragmentListener) parentFragment;
        }

        return (MediaFragmentListener) getActivity();
    }

    @Override
    public void onStart()
    {

        if (logger3.isDebugEnabled())
        {
            new StringBuilder("called for: ").append(this).append(
                    ", mMediaFragmentListener: ")
                    .append(mediaFragmentListener);
        }

        super.onStart();

        // Only subclasses that return a search hint ask for an options menu.
        if (getSearchHint() != null) {
            this.setHasOptionsMenu(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Only the fragment marked as main pushes its title and header colour.
        if (isMainFragment())
        {
            updateTitle2();
        }

        // Brings the activity's current media id in line with this fragment's contextual media id.
        // Nothing changes when the activity is not a MusicPlayerActivity, when no id is stored, or
        // when TextUtils.equals finds the ids already equal.
        if (isMainFragment())
        {
            FragmentActivity activity = getActivity();

            if (activity != null && activity instanceof MusicPlayerActivity)
            {
                MusicPlayerActivity musicPlayerActivity = (MusicPlayerActivity)activity;

                String currentMediaId = musicPlayerActivity.getCurrentMediaId();
                String requiredMediaId = getContextualMediaId();

                if (requiredMediaId != null)
                {
                    if (!TextUtils.equals(requiredMediaId, currentMediaId))
                    {
                        if (logger3.isDebugEnabled())
                        {
                            new StringBuilder("changing mCurrentMediaId from '").append(currentMediaId).append(
                                    "' to '").append(requiredMediaId).append(
                                    "'...");
                        }
                        musicPlayerActivity.setCurrentMediaId(requiredMediaId);
                    }
                    else
                    {
                        if (logger3.isDebugEnabled())
                        {
                            new StringBuilder("mCurrentMediaId is already '").append(requiredMediaId).append("'.");
                        }
                    }
                }
                else
                {
                    if (logger3.isDebugEnabled())
                    {
                        new StringBuilder("getArgumentContextualMediaId() returned null for this: ").append(this);
                    }
                }
            }
            else
            {
                if (logger3.isDebugEnabled())
                {
                    new StringBuilder("activity is not a MusicPlayerActivity: ").append(activity);
                }
            }
        }
        else
        {
            if(logger3.isDebugEnabled())
            {
                new StringBuilder("isMainFragment() returned false for fragment: ").append(this);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Adds no menu items itself; it logs and defers to super.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        if (SupaPassPlayerApplication.searchLogger.isDebugEnabled())
        {
            new StringBuilder("called... mSearchView already: ").append(searchView);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Returns true only if the search view existed and was expanded on entry. setIconified(true)
     * is called a second time if the first call left the view expanded, and the result is true
     * even if it is still expanded afterwards.
     */
    private boolean clearSearchView()
    {
        if (SupaPassPlayerApplication.searchLogger.isDebugEnabled())
        {
            new StringBuilder("called, mSearchView: ").append(searchView);
        }

        boolean changed = false;

        if (searchView != null)
        {
            if (SupaPassPlayerApplication.searchLogger.isDebugEnabled())
            {
                new StringBuilder("mSearchView.isIconified(): ").append(searchView.isIconified());
            }

            if (!searchView.isIconified())
            {
                if (SupaPassPlayerApplication.searchLogger.isDebugEnabled())
                {
                }

                // If the search box is expanded, we must close it, and don't exit the application.
                searchView.setIconified(true);

                if (SupaPassPlayerApplication.searchLogger.isDebugEnabled())
                {
                    new StringBuilder("called mSearchView.setIconified(true), isIconified(): ").append(searchView.isIconified());
                }

                if (!searchView.isIconified())
                {
                    if (SupaPassPlayerApplication.searchLogger.isDebugEnabled())
                    {
                    }

                    // If the search box is still expanded, close again!
                    searchView.setIconified(true);

                    if (SupaPassPlayerApplication.searchLogger.isDebugEnabled())
                    {
                        new StringBuilder("called mSearchView.setIconified(true), isIconified(): ").append(searchView.isIconified());
                    }
                }
                // Yes, we handled the back press
                changed = true;
            }
        }

        if (SupaPassPlayerApplication.searchLogger.isDebugEnabled())
        {
        }

        return changed;
    }

    /**
     * Consumes the back press only when an expanded search view gets collapsed; otherwise false
     * leaves it to the caller.
     */
    @Override
    public boolean onBackPressed()
    {
        return clearSearchView();
    }

    /**
     * Handles three cases. A root media id with no artist id gets R.string.artists_title. A
     * listener whose exact class is MusicPlayerActivity (getClass().equals rejects subclasses)
     * gets the list header and, once, the header colour. Any other listener gets nothing.
     */
    private void updateTitle2()
    {
        String contextualMediaId = getContextualMediaId();

        Integer artistId = getArtistId();

        // navigating to "my passes".
        if (IdParser.isRoot(contextualMediaId) && (artistId == null))
        {
            if (logger3.isDebugEnabled())
            {
                new StringBuilder("getArgumentContextualMediaId()) returns root media item ('").append(contextualMediaId).append(
                        "') and artistId: '").append(artistId).append(
                        "', assuming 'My passes' and setting the titlebar to R.string.artists_title...");
            }

            mediaFragmentListener.setTitle2(getString(R.string.artists_title));
        }
        else if (mediaFragmentListener.getClass().equals(MusicPlayerActivity.class))
        {
            String headerTitle = getListHeader();
            if (logger3.isDebugEnabled())
            {
                new StringBuilder("called when contextualMediaId is '").append(contextualMediaId).append(", artistId is '").append(getArtistId()).append("' and listHeader: '").append(headerTitle).append("', mMediaFragmentListener is MusicPlayerActivity");
            }

            // A null header is still passed to setTitle2; trace logging records a stack here to
            // show which caller got there.
            if (headerTitle == null)
            {
                if (logger3.isTraceEnabled())
                {
                    logger3.log("updateTitle()", "called when getArgumentListHeader() returned null. getArgumentArtistId(): '" + getArtistId() + "'", new Throwable());
                }
            }

            mediaFragmentListener.setTitle2(headerTitle);

            // Skipped when no primary colour was known, since headerColours is then null.
            if (headerColours != null)
            {
                if (!headerColoursSet)
                {
                    if (logger3.isDebugEnabled())
                    {
                        new StringBuilder("calling  mMediaFragmentListener.setHeaderColours(").append(headerColours.primaryColour).append(")...");
                    }

                    mediaFragmentListener.setHeaderColour(headerColours.primaryColour);

                    headerColoursSet = true;
                }

            }
        }

        else
        {
            if(logger3.isDebugEnabled())
            {
                new StringBuilder("getArgumentContextualMediaId() returned '").append(contextualMediaId).append("' getArgumentArtistId() returned '").append(artistId).append("' but mMediaFragmentListener is not MusicPlayerActivity but '").append(mediaFragmentListener).append("', not setting the titlebar");
            }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Resolved again on each attach, so the listener always belongs to the current host.
        mediaFragmentListener = getArtistJson();

        if (logger3.isInfoEnabled())
        {
            new StringBuilder("done, set mMediaFragmentListener to: ").append(mediaFragmentListener);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Dropped so the fragment keeps no reference to its host after detaching.
        mediaFragmentListener = null;
    }

    /**
     * After the base class loads the artist, headerColours is rebuilt from the primary colour. A
     * null colour leaves the previous headerColours in place, unlike setMediaIdAndColours, which
     * clears it.
     */
    @Override
    protected void loadArtist()
    {
        super.loadArtist();

        Integer artistId = getArtistId();

        if (artistId != null)
        {
            logger3.log("'" + artistId + "'");
        }
        else
        {
            logger3.log((String) null);
        }

        String primaryColour = getArtistPrimaryColour();

        if (primaryColour != null)
        {
            headerColours = ArtistColours.getInstance(primaryColour,getActivity());
        }
    }

    /**
     * Timing helper guarded by timerLogger and timerLevel; it logs message and callName under the
     * renderChannelFragment tag.
     */
    public static final void logRenderChannel(String message, String callName)
    {
        if (timerLogger != null)
        {
            if (timerLogger.isLoggable(timerLevel))
            {
                timerLogger.log(timerLevel, "renderChannelFragment", true, message, callName);
            }
        }
    }

    public static final void logMessage(String message, String callName)
    {
        if (timerLogger != null)
        {
            if (timerLogger.isLoggable(timerLevel))
            {
                timerLogger.log(timerLevel, message, callName);
            }
        }
    }

    /**
     * Logs a reset and then a fresh renderChannelFragment starting entry, under the same guard as
     * the other timing helpers.
     */
    public static final void resetTimer()
    {
        if (timerLogger != null)
        {
            if (timerLogger.isLoggable(timerLevel))
            {
                timerLogger.log(null,"resetting timer");
                timerLogger.log(timerLevel, "renderChannelFragment", true, null, "starting");
            }
        }
    }

    public final static void logTimed(String timeTag, String message)
    {
        if (timerLogger != null)
        {
            if (timerLogger.isLoggable(timerLevel))
            {
                timerLogger.log(timeTag, message);
            }
        }
    }

    /**
     * Lets a caller that has already applied the colour stop updateTitle2 from pushing it again.
     */
    public final void setHeaderColoursSet()
    {
        if (logger3.isDebugEnabled())
        {
            new Throwable();
        }
        headerColoursSet = true;
    }

    public final boolean isHeaderColoursSet()
    {
        return headerColoursSet;
    }

    /**
     * Stores the colour through the base class and rebuilds headerColours from it, or clears
     * headerColours when the colour is null. headerColoursSet is left as is, so once a colour has
     * been pushed, updateTitle2 does not push the new one.
     */
    public final void setMediaIdAndColours(String artistPrimaryColour, Context context)
    {
        super.setArtistPrimaryColour(artistPrimaryColour);

        if (artistPrimaryColour != null)
        {
            headerColours = ArtistColours.getInstance(artistPrimaryColour,context);
        }
        else
        {
            headerColours = null;
        }
    }

    public final void markAsMainFragment()
    {
        // Kept in the arguments, so isMainFragment still holds after recreation.
        setBooleanArgumentValue("main_fragment", true);
    }

    /**
     * Title source for updateTitle2, stored by setArtistJson; it may be null.
     */
    protected final String getListHeader()
    {
        return getStringArgument("list_header");
    }

    /**
     * Stores listHeader under list_header, the value getListHeader later hands out as the title.
     */
    public final void setArtistJson(String listHeader)
    {
        setStringArgumentValue("list_header", listHeader);
    }

    /**
     * Null before onAttach and after onDetach.
     */
    protected final MediaFragmentListener getMediaFragmentListener()
    {
        return mediaFragmentListener;
    }

    /**
     * True only once markAsMainFragment has stored the flag; only then does onResume touch the
     * title or the media id.
     */
    protected boolean isMainFragment()
    {
        return getBooleanArgument("main_fragment");
    }

    public abstract String getTitle();

    protected abstract int getLayoutId();

    /**
     * The error bar's top margin while this is the main fragment: the height of what it shows
     * at its top, such as a tab strip.
     */
    public int getErrorViewTopMargin()
    {
        // Default for fragments that show nothing above the error bar.
        return 0;
    }

    public ArtistColours getHeaderColours()
    {
        return headerColours;
    }

    /**
     * Null means no search, so onStart requests no options menu.
     */
    public String getSearchHint()
    {
        return null;
    }

    @Override
    public String getContextualMediaId()
    {
        // Read by onResume to sync the activity, and by updateTitle2 to detect the root item.
        return getStringArgument("contextual_media_id");
    }

    @Override
    public void setContextualMediaId(String contextualMediaId)
    {
        setStringArgumentValue("contextual_media_id", contextualMediaId);
    }

    /**
     * convenience function calls {@code MainContentFragment.showSearchResults(false)} with <code>false</code> as the
     * first argument value.
     */
    public final void hideSearchResults()
    {
        showSearchResults(false, null, null, null, null);
    }

    /**
     * @param parentArtistId may be <code>null</code>.
     * @param artistPrimaryColour may be <code>null</code>
     */
    public final void showSearchResults(boolean show, String contextualMediaId, Integer parentArtistId, String artistName, String artistPrimaryColour)
    {
        if (SupaPassPlayerApplication.searchLogger.isDebugEnabled())
        {
        }

        // Uses the child manager, so the results live in this fragment's own layout_search_results
        // container.
        FragmentManager childFragmentManager = getChildManager();

        Fragment searchResultsFragment = childFragmentManager.findFragmentByTag("FRAGMENT_TAG_SEARCH_RESULTS");

        // A transaction runs only when showing with the fragment missing or not added, or when
        // hiding with the fragment present. Example: show=true with the fragment already added, or
        // show=false with none found, skips straight to setting visibility.
        if ((show && (searchResultsFragment == null || !searchResultsFragment.isAdded()))
                || (!show && (searchResultsFragment != null)))
        {
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();

            if (!show)
            {
                // Remove search results fragment if hiding
                fragmentTransaction.remove(searchResultsFragment);
            }
            else
            {
                // Add the search to the fragment
                if (searchResultsFragment == null)
                {
                    getContext();
                    // Created only when none exists; a found but not-added instance is added again
                    // with its original arguments.
                    searchResultsFragment = SearchResultsFragment.newInstance(contextualMediaId,parentArtistId,artistName,artistPrimaryColour);
                }
                fragmentTransaction.add(R.id.layout_search_results, searchResultsFragment, "FRAGMENT_TAG_SEARCH_RESULTS");
            }

            //Create and commit the fragment transaction.
            fragmentTransaction.commit();
        }

        // Needs a created view: before onCreateView or after onDestroyView, getView() is null and
        // the next line throws.
        View mainView = getView();

        ViewGroup searchResultsView = (ViewGroup) mainView.findViewById(R.id.layout_search_results);

        if (searchResultsView != null)
        {
            // VISIBLE or GONE, so hidden results take no space; this runs even when no transaction
            // was needed.
            searchResultsView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Subclasses may set resultsVisible; resetResultsVisible clears it.
     */
    public final boolean isResultsVisible()
    {
        return resultsVisible;
    }

    public final void resetResultsVisible()
    {
        resultsVisible = false;
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onSearchHidden()
    {
    }

    /**
     * set search filter to display
     */
    protected final void setSearchString(String searchString)
    {
        // Kept under search_string, a key not among those registered in the constructor;
        // getSearchString reads it back.
        setStringArgument(this, "search_string", searchString);
    }

    protected final String getSearchString()
    {
        return getStringArgument("search_string");
    }

    /**
     * @return this fragment's child manager.
     */
    final FragmentManager getChildManager()
    {
        // Wrapper used for every search-results lookup and transaction here.
        return getChildFragmentManager();
    }
}
