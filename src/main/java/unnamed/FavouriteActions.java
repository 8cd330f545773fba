/*
 * Static handlers shared by track rows: toggling a favourite, starting playback when a row is
 * tapped, reading favourite state from a description's extras or a metadata rating, and showing or
 * hiding the favourite icon. onFavouriteClick reads the holder's current state, sends a favourite
 * custom action through the activity's media controller, updates MusicService's copy and the
 * holder to the negated value, then logs analytics. onBackgroundClick first asks the application
 * whether playback is allowed, unless the id is exempt, then requests playFromMediaId tagged as a
 * UI list click. The two getters return null rather than false when no state is recorded, so
 * callers can tell unknown from not-favourite.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.supapass.android.player.MusicService;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;

import java.util.logging.Level;

public class FavouriteActions {

    private static final Logger logger = new Logger(Level.FINE, FavouriteActions.class.getSimpleName());

    /**
     * Callback for when track favourite is toggled (e.g. toggle favourite in a fragment-page's ListView/RecyclerView)
     */
    public static final void onFavouriteClick(AbstractTrackViewHolder holder, View favouriteButton) {
        // A null holder means the caller found no holder for the button; a warning with a stack
        // trace is logged and nothing changes.
        if (holder != null) {
            final Boolean wasFavourite = holder.isFavourite();
            // An unknown (null) state stops the toggle, because the new state is derived by
            // negating the old one.
            if (wasFavourite != null) {
                if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
                    StringBuilder methodTag = new StringBuilder()
                            .append(AbstractTrackViewHolder.class.getSimpleName())
                            .append(".onFavouriteClick()");

                    StringBuilder msg = new StringBuilder()
                            .append("called for contextualMediaId ").append(holder.getContextualMediaId());
                }

                // Send the favourite custom action to the media session
                MediaControllerCompat mediaController = UiUtils.findActionBarCastActivity(favouriteButton).getMediaControllerCompat();
                // The bundle carries the contextual media id, the title and the state before the
                // toggle, not the new value.
                Bundle b = new Bundle();
                b.putString("CUSTOM_ACTION_BUNDLE_KEY_CONTEXTUAL_MEDIA_ID", holder.getContextualMediaId());
                b.putString("CUSTOM_ACTION_BUNDLE_KEY_TITLE", holder.mediaTitle);
                b.putBoolean("CUSTOM_ACTION_BUNDLE_KEY_WAS_FAVOURITE", wasFavourite);

                //Local changes
                mediaController.getTransportControls().sendCustomAction("com.supapass.android.player.favourite", b);
                // The service's stored item and the holder are set to the negated value right
                // after the action is sent. Example: wasFavourite true makes both false and logs
                // list_unfavourite; false makes both true and logs list_favourite.
                MusicService.updateFavourite(holder.mediaItemRef.get(), !wasFavourite);
                holder.setFavourite(!wasFavourite, true);

                //Log analytics event
                SupaPassPlayerApplication.getInstance().logAnalyticsEvent(wasFavourite ? Analytics.AnalyticsEvent.list_unfavourite : Analytics.AnalyticsEvent.list_favourite, holder.trackId, holder.mediaTitle);
            } else { // holder.isFavourite() returned null
                if (SupaPassPlayerApplication.logger.isWarnEnabled()) {
                    StringBuilder tag = new StringBuilder()
                            .append(AbstractTrackViewHolder.class.getSimpleName())
                            .append(".onFavouriteClick()");

                    StringBuilder msg = new StringBuilder()
                            .append("called for contextualMediaId ").append(holder.getContextualMediaId())
                            .append(" but holder.isFavourited() returned null.");
                    SupaPassPlayerApplication.logger.warn(tag.toString(), msg.toString());
                }
            }
        } else { // getHolderFromFavouriteButton() returned null
            if (SupaPassPlayerApplication.logger.isWarnEnabled()) {
                StringBuilder methodTag = new StringBuilder()
                        .append(AbstractTrackViewHolder.class.getSimpleName())
                        .append(".onFavouriteClick()");

                StringBuilder msg = new StringBuilder()
                        .append("getHolderFromFavouriteButton(")
                        .append(favouriteButton)
                        .append(") returned null");
                SupaPassPlayerApplication.logger.warnWithTrace(methodTag.toString(), msg.toString(), new Throwable());
            }
        }
    }

    /**
     * The view's tag must hold an AbstractTrackViewHolder; a null tag or another type throws
     * before any check below.
     */
    public static final void onBackgroundClick(View view) {
        AbstractTrackViewHolder
                holder = (AbstractTrackViewHolder) view.getTag();

        String contextualMediaId = holder.getContextualMediaId();

        // A null contextual id skips playback entirely and only logs a warning.
        if (contextualMediaId != null) {
            // Check whether playback is allowed unless the item is exempt
            if (!Boolean.TRUE.equals(IdParser.isPlaybackExempt(contextualMediaId))) {

                if (holder.artistColours != null) {
                    final String artistId = holder.artistColours.primaryColourString;
                }

                // Ask permission before playing music
                if (logger.isDebugEnabled()) {
                    new StringBuilder("calling checkAudioTrackPlaybackAllowed(), holder.mBundleUniqueNames: ").append(holder.bundleNames);
                }
                // Both ids are unboxed, so the holder's artist id and track id must be set. A null
                // access type ends the click without playback. ANONYMOUS and REGISTERED still play
                // but also log the not-subscribed event, and any other type plays without that
                // event.
                final AccessType accessType = SupaPassPlayerApplication.getInstance().checkAudioTrackPlaybackAllowed(view, holder.getArtistId().intValue(), holder.trackId.intValue(), holder.mediaTitle, holder.bundleNames);
                if (accessType == null) {
                    return;
                }
                else if (accessType == AccessType.ANONYMOUS || accessType == AccessType.REGISTERED) {
                    // Not subscribed: log analytics event
                    SupaPassPlayerApplication app = SupaPassPlayerApplication.getInstance();
                    app.logAnalyticsEvent(Analytics.AnalyticsEvent.free_tier_audio_played_not_subscribed, holder.trackId, holder.mediaTitle);
                }
            }

            // Request playback through the media session
            Bundle extras = new Bundle();
            // The source extra marks the request as a list click for the media session callback.
            extras.putString("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE", "MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE_VALUE_UI_LIST_CLICK");

            // When the activity has no media controller, playback is not requested and only a
            // warning is logged.
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(UiUtils.findActionBarCastActivity(view));
            if (mediaController != null)
                mediaController.getTransportControls().playFromMediaId(contextualMediaId,
                        extras);
            else if (logger.isWarnEnabled()) {
                String msg = new StringBuilder()
                        .append("called for contextualMediaId ").append(holder.getContextualMediaId())
                        .append(", MediaControllerCompat.getMediaController() returned null. Activity: ").append(UiUtils.findActionBarCastActivity(view))
                        .toString();
                logger.warnWithTrace("onBackgroundClick()", msg, new Throwable());
            }
        } else {
            if (logger.isWarnEnabled()) {
                String msg = new StringBuilder()
                        .append("holder.getContextualMediaId() returned null, view: '").append(view)
                        .append("', holder from view's tag: '").append(holder)
                        .append("'")
                        .toString();
                logger.warnWithTrace("onBackgroundClick()", msg, new Throwable());
            }
        }
    }


    /**
     * Returns the extra's value, or null when there are no extras or the key is absent;
     * description itself must be non-null. Example: extras holding the key as true gives
     * Boolean.TRUE.
     */
    public static final Boolean getFavouriteFromDescription(MediaDescriptionCompat description) {
        final Boolean wasFavourite;
        Bundle extras = description.getExtras();
        if (extras != null) {
            if (extras.containsKey("MEDIADESCRIPTION_EXTRA_TRACK_IS_FAVOURITE")) {
                wasFavourite = extras.getBoolean("MEDIADESCRIPTION_EXTRA_TRACK_IS_FAVOURITE");
                if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
                    StringBuilder msg = new StringBuilder()
                            .append("description contains key MEDIADESCRIPTION_EXTRA_TRACK_IS_FAVOURITE: ")
                            .append(wasFavourite);
                }
            } else {
                wasFavourite = null;
                if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
                }
            }
        } else {
            wasFavourite = null;
            if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
            }
        }

        return wasFavourite;
    }

    /**
     * Get "favourite" status from metadata
     *
     * @param nowPlayingMedia The MediaMetadata
     * @return The favourite status: true = favourite, false == not favourite, null == no rating/favourite status.
     */
    public static final Boolean getFavouriteFromMetadata(MediaMetadataCompat nowPlayingMedia) {
        final Boolean wasFavourite;
        // Only the presence of a rating decides between known and unknown. A rating of a style
        // other than heart reports hasHeart false, so it reads as not favourite rather than null.
        RatingCompat rating = nowPlayingMedia.getRating(MediaMetadataCompat.METADATA_KEY_RATING);
        if (rating != null) {
            wasFavourite = rating.hasHeart();
            if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
                StringBuilder msg = new StringBuilder()
                        .append("metadata has a rating, rating.hasHeart(): ")
                        .append(wasFavourite);
            }
        } else {
            if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
            }
            wasFavourite = null;
        }
        return wasFavourite;
    }

    /**
     * The visibility change is applied first, then the optional animation runs. Favourited shows
     * the icon with zoom_in_bounce; not favourited makes it INVISIBLE, which keeps its layout
     * space, with a fade_out.
     */
    public static final void setFavouritedImage(ImageView favouritedImageView, boolean favourited, boolean animate) {
        if (favourited) {
            if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
                StringBuilder methodTag = new StringBuilder()
                        .append(AbstractTrackViewHolder.class.getSimpleName())
                        .append(".setFavouritedTrueImage()");

                StringBuilder msg = new StringBuilder()
                        .append("called with favourited: ").append(favourited).append(", animate: ").append(animate)
                        .append(", setting imageView '").append(favouritedImageView).append("' to visible...");
            }

            favouritedImageView.setVisibility(View.VISIBLE);
            if (animate) {
                // Animate change
                final Animation aniHighlight = AnimationUtils.loadAnimation(favouritedImageView.getContext(), com.supapass.android.player.creativetrade.R.anim.zoom_in_bounce);
                // The animation is attached to the view and then started on it.
                favouritedImageView.setAnimation(aniHighlight);
                favouritedImageView.startAnimation(aniHighlight);

                if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
                    StringBuilder methodTag = new StringBuilder()
                            .append(AbstractTrackViewHolder.class.getSimpleName())
                            .append(".setFavouritedTrueImage()");
                }
            }
        } else {
            if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
                StringBuilder methodTag = new StringBuilder()
                        .append(AbstractTrackViewHolder.class.getSimpleName())
                        .append(".setFavouritedTrueImage()");

                StringBuilder msg = new StringBuilder()
                        .append("called with favourited: ").append(favourited).append(", animate: ").append(animate)
                        .append(", setting imageView '").append(favouritedImageView).append("'to invisible...");
            }

            // INVISIBLE rather than GONE, so row layout does not shift when the icon is hidden.
            favouritedImageView.setVisibility(View.INVISIBLE);

            if (animate) {
                final Animation aniUnhighlight = AnimationUtils.loadAnimation(favouritedImageView.getContext(), com.supapass.android.player.creativetrade.R.anim.fade_out);
                // Overrides the duration in the animation resource, making the fade 300 ms.
                aniUnhighlight.setDuration(300);
                favouritedImageView.setAnimation(aniUnhighlight);
                favouritedImageView.startAnimation(aniUnhighlight);
            }
        }
    }
}
