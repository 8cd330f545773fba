/*
 * Base fragment that maps a browse category path to the fragment class that should display it.
 * getFragmentClass turns the path into a ListType using IdParser. The root maps to the artists
 * list, a one-level hierarchy is chosen by its first category key, and a two-level one by its
 * second key; any other shape gives null. Each ListType carries its fragment class, and a null
 * ListType yields a null class. Subclasses also get isOnBundles, a subscription check for the
 * fragment's artist.
 */
package unnamed;

import com.supapass.android.player.SupaPassPlayerApplication;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

public abstract class BaseFragment extends MainContentFragment {
  protected static final DebugLogger classLogger2 = new DebugLogger(Level.FINE, BaseFragment.class.getSimpleName());
  private   final DebugLogger instanceLogger = new DebugLogger(Level.FINE, this);

  public final boolean isOnBundles(final Collection<String> mediaIds) {
    // A null or empty id collection returns false without asking the application about
    // subscriptions.
    return mediaIds != null && mediaIds.size() != 0 && SupaPassPlayerApplication.getInstance().isUserSubscribedToBundle(getArtistId(), mediaIds);
  }

  @Override
  public final int getLayoutId() {
    // Final, so no subclass can supply its own layout id through this method.
    return 0;
  }

  @Override
  public boolean shouldShowSettingsMenu() {
    return false;
  }

  /**
   * Returns the ListType for a given browse category path.
   * @param browseCategoryPath Browse category path of the media being navigated to.
   * @return ListType determined from the path's hierarchy, or null if it is not recognised.
   */
  private static ListType determineListType(final String browseCategoryPath) {
    final ListType listType;
    if (IdParser.isRoot(browseCategoryPath)) {
      listType = ListType.LIST_TYPE_ARTISTS;
    } else {
      final Map<String, String> hierarchy = IdParser.parseHierarchy(browseCategoryPath);
      // Index 0 is taken as the first category and index 1 as the second, so this depends on the
      // map iterating in path order. A non-root path must parse to at least one entry, or
      // entrySet[0] throws ArrayIndexOutOfBoundsException.
      final Map.Entry[] entrySet = hierarchy.entrySet().toArray(new Map.Entry[] { });
      final String firstCategoryType = (String) entrySet[0].getKey();
      final String firstCategoryValue = (String) entrySet[0].getValue();
      if (classLogger2.isDebugEnabled()) {
        new StringBuilder("browseCategoryPath '").append(browseCategoryPath).append("' has hierarchy.size(): ").append(hierarchy.size()).append(" and firstCategoryType: '").append(firstCategoryType).append("'");
      }
      if (hierarchy.size() == 1) {
        // Example: a path whose only entry has key __ALBUM__ gives LIST_TYPE_ALBUM and so
        // AlbumListFragment.
        switch (firstCategoryType) {
          case "__ALBUM__":
            listType = ListType.LIST_TYPE_ALBUM;
            break;
          case "__ARTIST__":
            // A lone __ARTIST__ key is logged as unexpected but still resolves to the
            // albums-and-tracks list instead of null.
            if (classLogger2.isWarnEnabled()) classLogger2.warn("determineListType()", "unexpected hierarchy: '" + browseCategoryPath + "', defaulting to no categories.", new Throwable());
            listType = ListType.LIST_TYPE_ALBUMS_TRACKS;
            break;
          case "__FREE_TRACKS__":
            listType = ListType.LIST_TYPE_FREE_TRACKS;
            break;
          case "__PLAYLIST__":
            listType = ListType.LIST_TYPE_PLAYLIST;
            break;
          case "__ARTIST_BY_AUDIO_CATEGORIES__":
            listType = ListType.LIST_TYPE_ALBUMS_BY_CATEGORY_GRID;
            break;
          case "__ARTIST_BY_ALBUMS_TRACKS__":
            listType = ListType.LIST_TYPE_ALBUMS_TRACKS;
            break;
          case "__ARTIST_BY_VIDEOCOLLECTIONS__":
            listType = ListType.LIST_TYPE_VIDEOCOLLECTIONS;
            break;
          case "__VIDEO_CATEGORIES__":
            listType = ListType.LIST_TYPE_VIDEOS_BY_CATEGORY_GRID;
            break;
          case "__VIDEOS__":
            listType = ListType.LIST_TYPE_VIDEOS;
            break;
          default:
            if (classLogger2.isWarnEnabled()) classLogger2.warn("determineListType()", "Unrecognized firstCategoryType: '" + firstCategoryType + "' with value '" + firstCategoryValue + "'.", new Throwable());
            // An unknown single key yields null, which getFragmentClass passes on as a null class.
            listType = null;
        }
      } else {
        if (hierarchy.size() == 2) {
          final String secondCategoryType = (String) entrySet[1].getKey();
          // Only the second key decides; the first key is not checked. Example: any first entry
          // followed by __CATEGORY_AUDIO__ gives LIST_TYPE_ALBUMS_TRACKS_FOR_CATEGORY.
          switch (secondCategoryType) {
            case "__ALBUM__":
              listType = ListType.LIST_TYPE_ALBUM;
              break;
            case "__CATEGORY_AUDIO__":
              listType = ListType.LIST_TYPE_ALBUMS_TRACKS_FOR_CATEGORY;
              break;
            case "__VIDEOS_FOR_VIDEOCOLLECTION__":
            // Both video keys share the plain videos list type.
            case "__VIDEOS__":
              listType = ListType.LIST_TYPE_VIDEOS;
              break;
            default:
              if (classLogger2.isWarnEnabled()) classLogger2.warn("determineListType()", "unexpected second browse category type '" + secondCategoryType + "'", new Throwable());
              listType = null;
              break;
          }
        } else {
          // A depth of three or more always yields null.
          if (classLogger2.isWarnEnabled()) classLogger2.warn("determineListType()", "unexpected navigation hierarchy depth encountered: " + hierarchy.size(), new Throwable());
          listType = null;
        }
      }
    }
    if (classLogger2.isDebugEnabled()) {
      new StringBuilder("called with browseCategoryPath '").append(browseCategoryPath).append("', returning ListType: ").append(listType);
    }
    return listType;
  }

  /**
   * Returns the preferred fragment class
   * for the supplied browse category path.
   * @param browseCategoryPath Browse category path of the media being navigated to.
   * @return The fragment class for the supplied path, or null if it is not recognised.
   */
  public static Class<? extends BaseFragment> getFragmentClass(final String browseCategoryPath) {
    // Callers must handle null: unrecognised paths pass a null ListType down and get a null class
    // back.
    final ListType listType = determineListType(browseCategoryPath);
    final Class<? extends BaseFragment> fragmentClass = determineFragmentClass(listType);
    return fragmentClass;
  }

  /**
   * Returns the Fragment class to navigate to for the passed listType.
   * @param listType The fragment's 'purpose'.
   * @return The preferred fragment class for the listType.
   * If listType was null, null is returned.
   */
  private static Class<? extends BaseFragment> determineFragmentClass(final ListType listType) {
    if (classLogger2.isDebugEnabled()) {
      new StringBuilder("called with listType: '").append(listType).append("'");
    }

    final Class<? extends BaseFragment> fragmentClass;
    if (listType == null) {
      // A null ListType is logged with a stack trace, so unrecognised paths are reported here as
      // well as in determineListType.
      if (classLogger2.isWarnEnabled()) classLogger2.warn("determineFragmentClass()", "called with null listType", new Throwable());
      fragmentClass = null;
    } else {
      fragmentClass = listType.fragmentClass;
    }
    return fragmentClass;
  }

  /**
   * Several types share a fragment class: both album-track types use ArtistAlbumsFragment and both
   * grid types use CategoriesFragment. The class alone therefore does not identify the ListType.
   */
  public enum ListType {
    LIST_TYPE_ARTISTS(ArtistsFragment.class),
    LIST_TYPE_ALBUMS_BY_CATEGORY_GRID(CategoriesFragment.class),
    LIST_TYPE_ALBUMS_TRACKS(ArtistAlbumsFragment.class),
    LIST_TYPE_ALBUMS_TRACKS_FOR_CATEGORY(ArtistAlbumsFragment.class),
    LIST_TYPE_ALBUM(AlbumListFragment.class),
    LIST_TYPE_VIDEOCOLLECTIONS(VideoCollectionsBrowserFragment.class),
    LIST_TYPE_VIDEOS(VideosCursorBindingBrowserFragment.class),
    LIST_TYPE_VIDEOS_BY_CATEGORY_GRID(CategoriesFragment.class),
    LIST_TYPE_PLAYLIST(FavouritesFragment.class),
    LIST_TYPE_FREE_TRACKS(FreeDownloadsFragment.class);

    final private Class<? extends BaseFragment> fragmentClass;

    ListType(final Class<? extends BaseFragment> fragmentClass) {
      this.fragmentClass = fragmentClass;
    }
  }
}
