/*
 * Hosts the app's main screen as a stack of pages in one container. On a fresh start it adds the
 * root browse page, and playMediaItem routes each picked item to playback, an artist channel or
 * another browse page, each pushed onto the back stack with slide animations. A back-stack
 * listener keeps the Up arrow, the no-connectivity setting and, once the stack is empty, the
 * header and status bar colours in step with the page shown. A channel whose init reports it is
 * not ready waits in pendingFragment until onFragmentReady is called with that same instance. An
 * intent carrying the fullscreen extra, at creation or through onNewIntent, opens
 * FullScreenPlayerActivity.
 */
package com.supapass.android.player.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;

import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.database.model.Artist;

import unnamed.BaseFragment;
import unnamed.BrowseListFragment;
import unnamed.ChannelFragment;
import unnamed.CursorBindingBrowserFragment;
import unnamed.FeedItemDetailLaunchRequest;
import unnamed.IdParser;
import unnamed.Logger;
import unnamed.MainContentFragment;
import unnamed.MiniPlayerBaseActivity;
import unnamed.SupaPassPlayerBaseFragment;

/**
 * The launcher activity: the "My passes" list, artist channels and the miniplayer.
 */
public class MusicPlayerActivity extends MiniPlayerBaseActivity {
    /** When true, ChannelFragment leaves the tab strip on the theme's background. */
    public static Boolean themedTabBackground = Boolean.FALSE;

    /**
     * Tags double as back-stack entry names, and every channel shares one tag, so several channel
     * entries can sit on the stack under the same name.
     */
    private static final String CHANNEL_FRAGMENT_TAG = "supapassplayer_channel_fragment";
    private static final String BROWSE_FRAGMENT_TAG = "supapassplayer_main_fragment_mediabrowser";
    private static final String EXTRA_START_FULLSCREEN = "com.supapass.android.player.EXTRA_START_FULLSCREEN";
    /**
     * This extra is copied unchanged from the incoming intent onto the full-screen player's
     * intent.
     */
    private static final String EXTRA_CURRENT_MEDIA_DESCRIPTION_BUNDLE = "com.supapass.android.player.EXTRA_CURRENT_MEDIA_DESCRIPTION_BUNDLE";

    /**
     * Used only to warn when a media id has no browse page.
     */
    private final Logger logger = new Logger(this);
    /**
     * Only stored and returned through the accessors; nothing in this class assigns it itself.
     */
    private String currentMediaId;
    /** A channel built but not yet shown: it is committed when it reports ready. */
    private MainContentFragment pendingFragment;

    /**
     * Set in the constructor, so the fields inherited from the base activity hold these ids before
     * any lifecycle method runs.
     */
    public MusicPlayerActivity() {
        rootLayoutId = R.layout.activity_player;
        rootViewId = R.id.root_view;
    }

    /**
     * Builds the browse page for the media id, or returns null for an id no page shows. A normal
     * page is initialised here; a precreated one is initialised by its caller.
     */
    public static BrowseListFragment createBrowseListFragment(Context context, Bundle savedState, String mediaId, String artistName,
                                                              Artist artist, MainContentFragment.MediaFragmentListener listener, boolean normalPage) {
        // A null class means the id has no page, and the caller gets null back; openBrowse logs
        // that and stays on the current page.
        final Class<? extends BaseFragment> fragmentClass = BaseFragment.getFragmentClass(mediaId);
        if (fragmentClass == null) {
            return null;
        }
        final BrowseListFragment fragment;
        try {
            // newInstance needs an accessible no-argument constructor; any reflective failure
            // becomes an unchecked IllegalStateException carrying the cause.
            fragment = (BrowseListFragment) fragmentClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + fragmentClass, e);
        }
        fragment.setContextualMediaId(mediaId);
        fragment.setArtistName(artistName);
        // Without an artist, the artist, its id and the colours stay unset; the name is still set
        // from the argument and may be null.
        if (artist != null) {
            fragment.setArtist(artist);
            fragment.setArtistId(artist.id);
            fragment.setMediaIdAndColours(artist.themeColorHEXCode, context);
        }
        // Grid-capable pages get their default view mode stored as an argument, so they open in
        // that mode.
        if (fragment instanceof CursorBindingBrowserFragment) {
            final CursorBindingBrowserFragment<?, ?, ?> gridFragment = (CursorBindingBrowserFragment<?, ?, ?>) fragment;
            gridFragment.saveViewModeArgument(gridFragment.getViewModeSupport().getDefaultViewMode());
        }
        // With normalPage false the page comes back uninitialised, and the caller must run init
        // itself.
        if (normalPage) {
            fragment.init(context, listener, null, null);
        }
        return fragment;
    }

    /**
     * The first pair animates the push (enter from the right, old page out to the left), and the
     * second pair animates the pop when back is pressed.
     */
    public static FragmentTransaction prepareTransaction(FragmentTransaction transaction) {
        return transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                applyActionBar(getSupportActionBar());
                updateAutoShowNoConnectivityError();
                // A count of zero means the root passes page is showing again.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    // the passes list belongs to no artist: back from a channel it takes the app's colours again
                    setHeaderColour(ContextCompat.getColor(MusicPlayerActivity.this, R.color.color_primary));
                    getWindow().setStatusBarColor(ContextCompat.getColor(MusicPlayerActivity.this, R.color.color_primary_dark));
                }
            }
        });
        // On recreation the fragment manager restores the existing pages and back stack; adding
        // the root again would put a second copy in the container.
        if (savedInstanceState == null) {
            final BrowseListFragment artists = createBrowseListFragment(this, null, IdParser.ROOT, null, null, this, true);
            artists.markAsMainFragment();
            // Added without a back-stack entry, so it is the bottom page; back from it reaches
            // super.onBackPressed and leaves the activity.
            getSupportFragmentManager().beginTransaction().add(R.id.main_fragment_container, artists, BROWSE_FRAGMENT_TAG).commit();
        }
        startFullScreenIfRequested(getIntent());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on each start as well as on stack changes, so the setting matches the current
        // depth when the screen comes back.
        updateAutoShowNoConnectivityError();
    }

    /**
     * The passes list is read from the server, so it always shows when there is no connection;
     * a channel's pages set this for themselves as they settle.
     */
    private void updateAutoShowNoConnectivityError() {
        // For example, depth 0 gives true, and depth 1 or more gives false.
        setAutoShowNoConnectivityError(getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls return this newest intent rather than the one the
        // activity was created with.
        setIntent(intent);
        startFullScreenIfRequested(intent);
    }

    /**
     * The notification's tap opens the full-screen player on the track it shows.
     */
    private void startFullScreenIfRequested(Intent intent) {
        // A null intent or an absent extra reads as false, and nothing opens.
        if (intent != null && intent.getBooleanExtra(EXTRA_START_FULLSCREEN, false)) {
            // SINGLE_TOP makes an already-top full-screen player receive the intent instead of
            // stacking a second copy.
            final Intent fullScreen = new Intent(this, FullScreenPlayerActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final Bundle description = intent.getBundleExtra(EXTRA_CURRENT_MEDIA_DESCRIPTION_BUNDLE);
            if (description != null) {
                fullScreen.putExtra(EXTRA_CURRENT_MEDIA_DESCRIPTION_BUNDLE, description);
            }
            // The value is read from the inherited field at the moment of the call.
            fullScreen.putExtra("EXTRA_CURRENT_TRACK_IS_ONLINE", currentTrackIsOnline);
            startActivity(fullScreen);
        }
    }

    @Override
    public void applyActionBar(ActionBar actionBar) {
        if (actionBar != null) {
            // Up shows only when at least one page sits above the root page.
            actionBar.setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
        }
    }

    private Fragment getMainFragment() {
        // The page currently in the container, which is the top of the back stack.
        return getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    @Override
    public int getErrorBarTopMargin() {
        final Fragment mainFragment = getMainFragment();
        // Any page that is not a MainContentFragment gets a margin of 0.
        return mainFragment instanceof MainContentFragment ? ((MainContentFragment) mainFragment).getErrorViewTopMargin() : 0;
    }

    @Override
    public void onBackPressed() {
        final Fragment mainFragment = getMainFragment();
        // The current page gets the first chance and consumes the press by returning true;
        // otherwise super pops the stack or, on the root page, finishes the activity.
        if (mainFragment instanceof SupaPassPlayerBaseFragment && ((SupaPassPlayerBaseFragment) mainFragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * An artist opens its channel, another browsable item its list, and a playable item plays.
     */
    @Override
    public void playMediaItem(MediaBrowserCompat.MediaItem mediaItem) {
        final MediaDescriptionCompat description = mediaItem.getDescription();
        // A playable item never opens a page, even when it carries artist JSON.
        if (mediaItem.isPlayable()) {
            // Without a connected controller the tap is ignored.
            if (getMediaControllerCompat() != null) {
                getMediaControllerCompat().getTransportControls().playFromMediaId(mediaItem.getMediaId(), description.getExtras());
            }
            return;
        }
        final Bundle extras = description.getExtras();
        final String artistJson = extras != null ? extras.getString("MEDIADESCRIPTION_EXTRA_ARTIST_JSON") : null;
        final Artist artist = artistJson != null ? Artist.createFromJSON(artistJson) : null;
        final String title = description.getTitle() != null ? description.getTitle().toString() : null;
        // A channel needs both a parsed artist and the "__ARTIST__" media type; an artist item
        // without JSON falls through to openBrowse with a null artist.
        if (artist != null && "__ARTIST__".equals(IdParser.getMediaType(mediaItem.getMediaId()))) {
            openChannel(artist, mediaItem.getMediaId(), title);
        } else {
            openBrowse(mediaItem.getMediaId(), title, artist, null);
        }
    }

    private void openChannel(Artist artist, String mediaId, String title) {
        final ChannelFragment channel = new ChannelFragment();
        channel.setArtistId(artist.id);
        channel.setContextualMediaId(mediaId);
        channel.setArtistName(artist.name);
        channel.setMediaIdAndColours(artist.themeColorHEXCode, this);
        channel.setArtist(artist);
        channel.setArtistJson(title);
        channel.markAsMainFragment();
        // hasStreamEnabled is passed as it stands, while the other flags are boxed Booleans where
        // null counts as false through Boolean.TRUE.equals.
        channel.setBooleanArgumentValue("has_stream", artist.hasStreamEnabled);
        channel.setBooleanArgumentValue("has_video", Boolean.TRUE.equals(artist.hasVideos));
        channel.setBooleanArgumentValue("has_video_collections", Boolean.TRUE.equals(artist.hasVideoCollections));
        channel.setBooleanArgumentValue("has_video_categories", Boolean.TRUE.equals(artist.hasVideoCategories));
        channel.setBooleanArgumentValue("has_vip", Boolean.TRUE.equals(artist.hasVip));
        channel.setBooleanArgumentValue("has_buzz", Boolean.TRUE.equals(artist.hasBuzz));
        channel.setBooleanArgumentValue("has_purcaseable_bundles", Boolean.TRUE.equals(artist.hasPurchaseableBundles));
        // If init returns true, the channel is shown now; if false, it waits. A second openChannel
        // before the first is ready replaces pendingFragment, so the first one's ready call is
        // then ignored.
        if (channel.init(getApplicationContext(), this, this, (ViewGroup) findViewById(R.id.main_fragment_container))) {
            showMainFragment(channel, CHANNEL_FRAGMENT_TAG);
        } else {
            pendingFragment = channel;
        }
    }

    private void showMainFragment(Fragment fragment, String tag) {
        // replace plus addToBackStack lets back restore the previous page; commitAllowingStateLoss
        // avoids an exception after state is saved, but such a transaction can be lost if the
        // activity is restored.
        prepareTransaction(getSupportFragmentManager().beginTransaction())
                .replace(R.id.main_fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    @Override
    public void setTitle2(CharSequence title) {
        setTitle(title);
    }

    @Override
    public void onFragmentReady(MainContentFragment fragment) {
        // Clearing the field before showing means a repeated ready report from the same channel
        // cannot push it twice.
        if (fragment == pendingFragment) {
            pendingFragment = null;
            showMainFragment(fragment, CHANNEL_FRAGMENT_TAG);
        }
    }

    @Override
    public MediaBrowserCompat getExistingMediaBrowser() {
        return getBrowser();
    }

    public String getCurrentMediaId() {
        return currentMediaId;
    }

    public void setCurrentMediaId(String mediaId) {
        currentMediaId = mediaId;
    }

    public void openBrowse(String mediaId, String title, Artist artist, Object extra) {
        // Always initialised here, with the artist's name taken from the artist when there is one.
        final BrowseListFragment fragment = createBrowseListFragment(getApplicationContext(), null, mediaId,
                artist != null ? artist.name : null, artist, this, true);
        if (fragment == null) {
            logger.warn("openBrowse()", "no page for media id '" + mediaId + "'");
            return;
        }
        // The title goes through setArtistJson here as well, the same way openChannel does it.
        fragment.setArtistJson(title);
        fragment.markAsMainFragment();
        // Browse pages share BROWSE_FRAGMENT_TAG with the root page.
        showMainFragment(fragment, BROWSE_FRAGMENT_TAG);
    }

    public void launch(FeedItemDetailLaunchRequest request) {
        showFragment(request.createFragment());
    }

    public void showFragment(Fragment fragment) {
        // The tag is the class's simple name, so entries for pages of the same class share a
        // back-stack name.
        showMainFragment(fragment, fragment.getClass().getSimpleName());
    }
}
