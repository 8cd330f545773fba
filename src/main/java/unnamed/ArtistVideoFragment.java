/*
 * Shows an artist's info page with an intro video that plays in a child fragment tagged
 * FRAGMENT_TAG_VIDEO. onCreateView binds the artist, a tint built from its theme colour, and this
 * fragment as the info view model. A play click calls getVideoFragment, which chooses a promo
 * stream URL with .mpd appended, a YouTube id taken from the welcome URL, or the welcome URL
 * itself. createVideoFragment reuses an existing tagged child and adds a new one only when
 * streaming is allowed. onPrevPage releases whichever player is attached, and fullscreen state is
 * delegated to VideoFullscreenHelper on resume and when queried.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.database.model.Artist;

import java.util.HashMap;
import java.util.logging.Level;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Intro video fragment for artists.
 */
public final class ArtistVideoFragment extends SupaPassPlayerBaseFragment implements FullscreenVideoHost, VideoInfoViewModel {
    private HashMap _$_findViewCache;
    private final DebugLogger logger9 = new DebugLogger(Level.FINE, this.getClass().getSimpleName());

    public ArtistVideoFragment() {
        // Requests an options menu; whether settings appear in it follows shouldShowSettingsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public final boolean shouldShowSettingsMenu() {
        SupaPassPlayerApplication supaPassPlayerApplication = getPlayerApplication();
        Intrinsics.checkNotNull(supaPassPlayerApplication, "supaPassPlayerApplication");
        // Returns false while the application reports a restricted state, so the settings entry is
        // hidden then.
        return !supaPassPlayerApplication.isRestricted();
    }

    public final void onResume() {
        super.onResume();
        // getArtistJson only reapplies fullscreen state through VideoFullscreenHelper; it fetches
        // nothing.
        this.getArtistJson();
    }

    @Override
    public final void onPrevPage() {
        super.onPrevPage();
        // a page being left stops its video
        releaseVideoPlayer();
    }

    /**
     * Checks the tagged child against both player types. Any other fragment, or no child at all,
     * is left alone, and the ExoPlayer fragment has its media info reset rather than being
     * removed.
     */
    public final void releaseVideoPlayer() {
        final Fragment videoFragment = this.getVideoFragment();
        if (videoFragment != null) {
            if (logger9.isDebugEnabled())
                new StringBuilder("found videoFragment: ").append(videoFragment);

            if (videoFragment instanceof VideoExoPlayerFragment) {
                ((VideoExoPlayerFragment) videoFragment).resetMediaInfo();

            } else if (videoFragment instanceof YouTubePlayerFragment) {
                ((YouTubePlayerFragment) videoFragment).releasePlayer();
            }
        }
    }

    @Override
    @CallSuper
    @Nullable
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        super.onCreateView(inflater, container, savedInstanceState);

        final InfoFragmentBinding binding = InfoFragmentBinding.inflate(inflater, container);
        Intrinsics.checkNotNull(binding, "FragmentInfoBinding.infl\u2026flater, container, false)");
        final Artist artist = this.getArtist();
        binding.setArtist(artist);

        if (logger9.isDebugEnabled())
            new StringBuilder("view created with artist: ").append(artist);

        // With no artist the tint view model stays unset; the info view model is bound either way.
        if (artist != null) {
            binding.setTintViewModel(ArtistColours.getInstance(artist.themeColorHEXCode, this.getContext()));
        }
        binding.setInfoViewModel(this);
        // LinkMovementMethod makes links inside the information text respond to taps.
        binding.informationText.setMovementMethod(LinkMovementMethod.getInstance());

        return binding.getRoot();
    }

    /**
     * Prefers the resolved cover image URL and falls back to the welcome video URL. Example: a
     * cover URL that ResolveUrl maps to null yields welcomeVideoURLString, which may itself be
     * null.
     */
    @Nullable
    public final String getVideoUrl() {
        Artist artist = this.getArtist();
        if (artist != null) {
            String coverImageUrl = artist.promoVideoCoverImageUrl;
            if (coverImageUrl != null) {
                String resolvedUrl = VideoUrlHelper.ResolveUrl(coverImageUrl);
                if (resolvedUrl != null) {
                    return resolvedUrl;
                }
            }
            return artist.welcomeVideoURLString;
        }
        return null;
    }

    public final void onPlayClick(View v) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        // The returned fragment is discarded; the call matters because it adds the player child.
        // ignoreConnectivity true is passed on to checkStreamingAllowed.
        this.getVideoFragment(true, Boolean.valueOf(false), true);
    }

    /**
     * Finds the current player by tag in the child manager, so it sees players added by
     * addVideoFragment and returns null before one exists.
     */
    public final Fragment getVideoFragment() {
        FragmentManager childFragmentManager = this.getChildFragmentManager();
        Intrinsics.checkNotNull(childFragmentManager, "childFragmentManager");
        return childFragmentManager.findFragmentByTag("FRAGMENT_TAG_VIDEO");
    }

    @Override
    @Nullable
    public final Fragment getVideoFragment(boolean autoPlay, Boolean fullscreen, boolean ignoreConnectivity) {
        final Artist artist = this.getArtist();
        if (logger9.isDebugEnabled())
            new StringBuilder("called. artist: ").append(artist);

        if (artist != null) {
            Fragment fragment;
            boolean hasPromoVideoUrl;
            // An empty promo URL counts as unset and falls through to the welcome video.
            if (artist.promoVideoUrl != null && ((CharSequence) artist.promoVideoUrl).length() > 0) {
                hasPromoVideoUrl = true;
            } else {
                hasPromoVideoUrl = false;
            }

            if (hasPromoVideoUrl) {
                if (logger9.isDebugEnabled())
                    new StringBuilder("artist's promoVideoUrl is set, appending '.mpd': ").append(artist.promoVideoUrl);

                // Example: a promoVideoUrl of "a/b" becomes "a/b.mpd", a DASH manifest name.
                String promoVideoUrl = artist.promoVideoUrl + ".mpd";
                Intrinsics.checkNotNull(promoVideoUrl, "artist.promoVideoUrl");
                fragment = this.createVideoFragment("supapass", promoVideoUrl, ignoreConnectivity);

            } else {
                if (logger9.isDebugEnabled())
                    new StringBuilder("artist's promoVideoUrl is not set, using welcomeVideoURLString: ").append(artist.welcomeVideoURLString);

                String welcomeVideoUrl = artist.welcomeVideoURLString;
                // A null or whitespace-only welcome URL produces no player at all.
                if (welcomeVideoUrl != null && !StringsKt.isBlank(welcomeVideoUrl)) {
                    String youtubeId = LibrarySyncer.extractYoutubeVideoId(welcomeVideoUrl);
                    // If a YouTube id can be extracted, the YouTube player receives the id.
                    // Otherwise the whole URL goes to the ExoPlayer-based fragment.
                    fragment = youtubeId != null ? this.createVideoFragment("youtube", youtubeId, ignoreConnectivity) : this.createVideoFragment("supapass", welcomeVideoUrl, ignoreConnectivity);

                } else {
                    fragment = null;
                }
            }

            return fragment;
        } else {
            return null;
        }
    }

    @Nullable
    private Fragment createVideoFragment(String source, String url, boolean ignoreConnectivity) {
        // receive a String that indicates one of the available video players
        if (logger9.isDebugEnabled())
            new StringBuilder("called with source '").append(source).append('\'');

        // When streaming is not allowed, null is returned even if a player child already exists.
        if (VideoExoPlayerFragment.checkStreamingAllowed(this.getPlayerApplication(), ignoreConnectivity) == DownloadHelper.DownloadDisallowedReason.OK) {
            Fragment videoFragment = this.getVideoFragment();
            // An existing player is returned unchanged and the new source and URL are ignored, so
            // repeated clicks do not stack players.
            if (videoFragment == null) {
                // A source string matching neither case leaves videoFragment null, and nothing is
                // added.
                switch (source) {
                    case "supapass":
                        videoFragment = this.createSupaPassFragment(url, false);
                        break;
                    case "youtube":
                        videoFragment = createYouTubeFragment(url);
                        break;
                }

                if (videoFragment != null) {
                    this.addVideoFragment(videoFragment);
                }

            } else if (this.logger9.isDebugEnabled()) {
                new StringBuilder("video fragment already exists: ").append(videoFragment);
            }

            return videoFragment;

        } else {
            return null;
        }
    }

    private void addVideoFragment(Fragment videoFragment) {
        if (logger9.isDebugEnabled())
            new StringBuilder("setting VideoFragment in containerViewId '2132017442' using transaction.add(): ")
                    .append(videoFragment);

        FragmentManager childFragmentManager = this.getChildFragmentManager();
        Intrinsics.checkNotNull(childFragmentManager, "childFragmentManager");

        // Removes any tagged child first so only one player holds the tag. The removal and the add
        // are committed as two separate transactions.
        Fragment existingFragment = childFragmentManager.findFragmentByTag("FRAGMENT_TAG_VIDEO");
        if (existingFragment != null) {
            childFragmentManager.beginTransaction().remove(existingFragment).commit();
        }

        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        transaction.add(R.id.video_fragment_container, videoFragment, "FRAGMENT_TAG_VIDEO");
        transaction.commit();
    }

    //region set video

    private static Fragment createYouTubeFragment(String videoId) {
        // The YouTube player starts with autoplay on and fullscreen off.
        YouTubePlayerFragment fragment = YouTubePlayerFragment.newInstance();
        fragment.setYouTubeId(videoId);
        fragment.setAutoplay(true);
        fragment.setFullscreen(false);
        Intrinsics.checkNotNull(fragment, "fragment");
        return (Fragment) fragment;
    }

    @Nullable
    private Fragment createSupaPassFragment(String videoId, Boolean fullscreen) {
        VideoExoPlayerFragment fragment = new VideoExoPlayerFragment();

        fragment.setArtistId(this.getArtistId());
        fragment.setPublicUrl(videoId);
        // The ratio passed is 9.0 / 16.0 = 0.5625, and autoplay is on.
        fragment.setRatio(Float.valueOf(9.0F / 16.0F));
        fragment.setAutoPlay(true);
        Artist artist = this.getArtist();
        // stringPlus turns a null name into "null", so with no artist the title becomes "null
        // promo video".
        fragment.setTitle(Intrinsics.stringPlus(artist != null ? artist.name : null, " promo video"));
        // createVideoFragment always passes false here, so this setter runs with false.
        if (fullscreen != null) {
            fragment.setFullscreen(fullscreen.booleanValue(), false);
        }

        if (this.logger9.isDebugEnabled())
            new StringBuilder("returning new VideoExoPlayerFragment instance: ").append(fragment);

        return fragment;
    }

    //endregion

    public final void onStop() {
        super.onStop();

    }

    @Override
    public final void exitFullscreen() {
        // Exiting fullscreen only stores ARG_VIDEO_AUTOPLAY as false in the arguments; playback
        // itself is not touched here.
        this.setBooleanArgumentValue("ARG_VIDEO_AUTOPLAY", false);
    }

    @Override
    public final ActionBarCastActivity getActionBarCastActivity() {
        ActionBarCastActivity activity = super.getActionBarCastActivity();
        Intrinsics.checkNotNull(activity, "super.getActionBarCastActivity()");
        return activity;
    }

    static {
        // Runs once when the class loads, before any instance exists.
        VideoFullscreenHelper.initLogger();
    }

    private void clearCachedViews() {
        if (this._$_findViewCache != null) {
            this._$_findViewCache.clear();
        }
    }

    private void getArtistJson() {
        VideoFullscreenHelper.applyFullscreenOnResume(this);
    }

    @Override
    public final boolean isFullscreen() {
        return VideoFullscreenHelper.isVideoFullscreen2(this);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        this.clearCachedViews();
    }
}
