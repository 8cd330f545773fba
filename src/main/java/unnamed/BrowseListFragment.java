package unnamed;

/**
 * A browse page that MusicPlayerActivity.createBrowseListFragment builds for a media id.
 */
public abstract class BrowseListFragment extends BaseFragment {
}
