/*
 * Binds a media-browser track item into a list row and keeps the row's offline-download badge
 * current. The constructor finds the row's child views once through initViewHolderFromView, which
 * also sets click handlers and an attach-state listener. setupView then runs for each item the row
 * shows. It copies ids, title, tier and bundle names out of the item's extras, replaces the row's
 * Rx subscription to the download helper's status stream, fetches the current status once, and
 * sets title, padlock and heart. Async results are dropped if the row has been bound to another
 * track before they arrive, and detaching the row from the window cancels its subscription.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.listviewitem.OfflineStateViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;
import java.util.logging.Level;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Subclasses supply the layout through layoutId and may pass showFavourites. Every child view is
 * optional except the title, which setupView and the status handlers use without a null check.
 */
public abstract class AbstractTrackViewHolder extends RecyclerView.ViewHolder {
    /**
     * Used by the static inflateView, where no instance logger exists.
     */
    private static final DebugLogger logger = new DebugLogger(AbstractTrackViewHolder.class.getSimpleName());

    /**
     * Weak, so the row does not keep a bound item alive. Once the item is collected, the attach
     * listener skips rebinding and getContextualMediaId returns null.
     */
    protected WeakReference<MediaBrowserCompat.MediaItem> mediaItemRef;
    /**
     * Null until the first bind. Bundle.getLong gives 0 when the extras lack the key.
     */
    protected Long artistId;
    protected String mediaTitle;
    /**
     * Parsed from the media id on each bind. The status filter and the async handlers read this
     * field, so they compare against the track bound now rather than the one bound when they were
     * created.
     */
    protected Integer trackId;

    protected TextView titleView;
    protected TextView trackNumberView;
    protected ViewGroup favouriteWrapper;
    protected ImageView favouriteFalseIcon;
    protected ImageView favouriteTrueIcon;
    /**
     * Optional; without it, setupView makes no status subscription and no status fetch.
     */
    protected OfflineStateViewGroup offlineStateView;
    protected ViewGroup padlockView;
    protected ImageView padlockBackgroundIcon;
    protected ImageView playIconView;
    protected ArtistColours artistColours;
    /**
     * Named after the runtime class, so subclasses log under their own name.
     */
    private final DebugLogger fineLogger = new DebugLogger(Level.FINE, getClass().getSimpleName());
    /**
     * Read only while the base constructor runs, so subclasses pass it to the constructor.
     */
    protected boolean showFavourites = true;

    /**
     * Non-null while the row is bound and attached. Null tells the attach listener that the row
     * needs rebinding.
     */
    private Subscription trackStatusSubscription = null;
    /**
     * When true, the padlock is hidden whatever the user's subscriptions.
     */
    protected boolean freeTier = false;
    /**
     * Null when the extras lack the key; passed unchanged to the bundle subscription check.
     */
    protected ArrayList<String> bundleNames = null;

    /**
     * -1 means unset. Subclasses assign it only after the base constructor has finished, and
     * inflateView warns when given -1.
     */
    protected int layoutId = -1;

    /**
     * Inflates without attaching, so the RecyclerView adds the row itself while parent still
     * supplies layout params. A -1 id only logs a stack trace; the inflate call still runs.
     */
    public static View inflateView(ViewGroup parent, int layoutId) {
        if (layoutId == -1) {
            if (logger.isWarnEnabled())
                logger.warn("inflateView()", "called with layoutId of -1", new Throwable());
        }

        return LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
    }

    public AbstractTrackViewHolder(View view, boolean artistColoursAreConstant,  ArtistColours artistColours) {
        this(view, artistColoursAreConstant, artistColours, true);
    }

    /**
     * The assignment must come before initViewHolderFromView, which reads it. By this point the
     * field initialiser has already set it to true.
     */
    public AbstractTrackViewHolder(View view, boolean artistColoursAreConstant,  ArtistColours artistColours, boolean showFavourites) {
        super(view);
        this.showFavourites = showFavourites;
        initViewHolderFromView(artistColoursAreConstant, artistColours);
    }

    /**
     * Tints both heart icons with highlightColour and the padlock background drawable with
     * primaryColour. Does nothing when the colours are null, and skips each icon the layout lacks
     * or that was removed because favourites are hidden.
     */
    protected void tintFavouriteIcons(ArtistColours artistColours, boolean animateTint) {
        if (artistColours != null) {
            if (favouriteFalseIcon != null) {
                UiUtils.setTintList2(favouriteFalseIcon,
                        ColorStateList.valueOf(artistColours.highlightColour),
                        animateTint);
            }

            if (favouriteTrueIcon != null) {
                UiUtils.setTintList2(favouriteTrueIcon,
                        ColorStateList.valueOf(artistColours.highlightColour),
                        animateTint);
            }

            if (padlockBackgroundIcon != null) {
                UiUtils.tintDrawable(padlockBackgroundIcon.getDrawable(), artistColours.primaryColour);
            }
        }
    }

    /**
     * Returns the item view, or returns null without changes when itemView is null. A second call
     * only logs a warning: it then finds the views again and adds a second attach listener.
     */
    public View initViewHolderFromView(boolean artistColoursAreConstant, ArtistColours artistColours) {
        final View ourItemView = this.itemView;

        if (ourItemView == null) {
            if (fineLogger.isWarnEnabled()) {
                fineLogger.warn("initViewHolderFromView() called when itemView is null",
                        new Throwable());
            }
            return null;
        }

        if (playIconView != null) {
            if (fineLogger.isWarnEnabled()) {
                fineLogger.warn("initViewHolderFromView() called when mPlayIconView is already set",
                        new Throwable());
            }
        }

        playIconView = ourItemView.findViewById(R.id.play_eq);

        titleView = ourItemView.findViewById(R.id.title);
        trackNumberView = ourItemView.findViewById(R.id.track_number);

        favouriteWrapper = ourItemView.findViewById(R.id.layout_favourite_wrapper);

        favouriteFalseIcon = ourItemView.findViewById(R.id.iv_favourite_false);
        favouriteTrueIcon = ourItemView.findViewById(R.id.iv_favourite_true);
        offlineStateView = ourItemView.findViewById(R.id.layout_offline_state);
        padlockView = ourItemView.findViewById(R.id.iv_padlock);
        padlockBackgroundIcon = ourItemView.findViewById(R.id.iv_padlock_background);

        // Hidden hearts are also set to null, so tintFavouriteIcons and setFavourite skip them on
        // every later bind.
        if (!showFavourites) {
            if (favouriteFalseIcon != null) {
                favouriteFalseIcon.setVisibility(View.GONE);
                favouriteFalseIcon = null;
            }

            if (favouriteTrueIcon != null) {
                favouriteTrueIcon.setVisibility(View.GONE);
                favouriteTrueIcon = null;
            }
        }

        // A tap anywhere on the row goes to FavouriteActions with only the view. The favourite
        // wrapper below passes this holder as well.
        ourItemView.setOnClickListener(FavouriteActions::onBackgroundClick);

        // read back in the detach listener below
        ourItemView.setTag(this);

        if (favouriteWrapper != null) {
            favouriteWrapper.setOnClickListener((v) -> {
                if (SupaPassPlayerApplication.trackLogger.isDebugEnabled()) {
                }
                FavouriteActions.onFavouriteClick(AbstractTrackViewHolder.this, v);
            });
        }

        // Constant colours are stored and applied once here without animation, because animateTint
        // evaluates to false. setupView then skips tinting when its caller says the colours are
        // constant.
        if (artistColoursAreConstant && artistColours != null) {
            this.artistColours = artistColours;

            if (SupaPassPlayerApplication.trackLogger.isDebugEnabled()) {
                new StringBuilder("artistColoursAreConstant: ").append(artistColoursAreConstant)
                        .append(", artistColours: ").append(artistColours)
                        .append(", calling tintTrackFields()...");
            }

            // If not constant, tint in setupView()
            tintFavouriteIcons(artistColours, !artistColoursAreConstant);
        }

        // Stops status updates for rows that leave the window. A row that comes back without a
        // subscription is bound again to its current item.
        ourItemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                AbstractTrackViewHolder vh = (AbstractTrackViewHolder) v.getTag();
                // Rebinds only when the row lost its subscription on detach, has an offline view,
                // and its item is still reachable. Passing true for constant colours avoids
                // re-tinting, and false avoids forcing a status refresh.
                if (vh != null && vh.trackStatusSubscription == null && vh.offlineStateView != null
                        && vh.mediaItemRef != null) {
                    MediaBrowserCompat.MediaItem item = vh.mediaItemRef.get();
                    if (item != null) {
                        vh.setupView(v, item, vh.artistColours, true, false);
                    }
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                AbstractTrackViewHolder vh = (AbstractTrackViewHolder) v.getTag();
                // Cancelling and nulling the subscription here is what lets the attach branch
                // above see the row as needing a rebind.
                if (vh != null) {
                    vh.unsubscribeFromTrackStatus();
                }
            }
        });

        return ourItemView;
    }

    /**
     * Only logs when no subscription exists.
     */
    private void unsubscribeFromTrackStatus() {
        if (DownloadHelper.downloadViewLog.isDebugEnabled()) {
            new StringBuilder("unsubscribing mSubscriptionForTrackStatusChanges: ")
                    .append(trackStatusSubscription);
        }

        if (trackStatusSubscription != null) {
            trackStatusSubscription.unsubscribe();
            trackStatusSubscription = null;
        }
    }

    /**
     * Returns convertView. A null convertView is logged and returned before any field changes. The
     * item's description must have a title and extras, since both are read without checks.
     */
    public final View setupView(View convertView, final MediaBrowserCompat.MediaItem description,
                          final ArtistColours artistColours, boolean artistColoursAreConstant,
                          boolean forceStatusRefresh) {
        if (convertView == null) {
            if (fineLogger.isWarnEnabled()) {
                fineLogger.warn("setupView() called with " +
                        "null convertView", new Throwable());
            }

            return convertView;
        }

        // Set first, because the status filter and both async handlers compare against this field.
        this.trackId = IdParser.parseTrackId(description.getMediaId());

        this.artistId = description.getDescription().getExtras().getLong("MEDIADESCRIPTION_EXTRA_ARTIST_ID");
        this.artistColours = artistColours;

        MediaDescriptionCompat mediaDescription = description.getDescription();
        this.mediaTitle = mediaDescription.getTitle().toString();
        this.freeTier = mediaDescription.getExtras().getBoolean("MEDIADESCRIPTION_EXTRA_FREE_TIER", false);
        this.bundleNames = mediaDescription.getExtras().getStringArrayList("MEDIADESCRIPTION_EXTRA_BUNDLE_NAMES");
        if (fineLogger.isDebugEnabled()) {
            new StringBuilder("set mBundleUniqueNames from description.getExtra " +
                    "MEDIADESCRIPTION_EXTRA_BUNDLE_NAMES: ").append(bundleNames);
        }


        if (offlineStateView != null) {
            DownloadHelper downloadHandler = SupaPassPlayerApplication.getInstance().getDownloadHelper();

            // clear offline state immediately, since we'll get status updates but only on download state changing
            offlineStateView.setOfflineState(null);

            // Drops the previous track's subscription, so a recycled row stops receiving that
            // track's changes before the new one is made.
            if (trackStatusSubscription != null) {
                if (DownloadHelper.downloadViewLog.isDebugEnabled()) {
                }

                trackStatusSubscription.unsubscribe();
                trackStatusSubscription = null;
            }

            // Items pass the filter when their track id is null, meaning a change without a track,
            // or equals the bound trackId. onBackpressureBuffer queues items while the main thread
            // falls behind instead of failing. When the helper is null, only a warning is logged
            // and the badge stays cleared.
            if (downloadHandler != null) {
                if (DownloadHelper.downloadViewLog.isDebugEnabled()) {
                    new StringBuilder("observing downloadHandler's offlineStatusChangeObservable and filtering " +
                            "to trackId ").append(trackId).append(" ('").append(mediaDescription.getTitle())
                            .append("')");
                }

                // follow status changes of this track (or of all tracks) on the main thread
                trackStatusSubscription = downloadHandler.getStatusSubject()
                        .filter(toi -> toi.getTrackId() == null ? true : toi.getTrackId().equals(trackId))
                        .onBackpressureBuffer()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<DownloadHelper.TrackOfflineInfo>() {

                                    // A status that carries a track id is shown directly. One
                                    // without a track id starts a lookup of this row's own status.
                                    private void handleStatus(DownloadHelper.TrackOfflineInfo toi) {
                                        if (DownloadHelper.downloadViewLog.isDebugEnabled()) {
                                            new StringBuilder("called for vh.mTrackId: '").append(trackId)
                                                    .append("', vh.mTVTitle: '").append(titleView.getText())
                                                    .append("' with toi: '").append(toi).append("', Thread: ")
                                                    .append(Thread.currentThread());
                                        }

                                        if (toi == null || toi.getTrackId() == null) {
                                            if (DownloadHelper.downloadViewLog.isDebugEnabled()) {
                                            }

                                            // the change carried no track info, so fetch this track's state
                                            final Integer fetchedTrackId = trackId;
                                            downloadHandler
                                                    .getTrackOfflineInfoAsync(trackId, null)
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new Observer<DownloadHelper.TrackOfflineInfo>() {
                                                        @Override
                                                        public void onNext(DownloadHelper.TrackOfflineInfo toi) {
                                                            if (DownloadHelper.downloadViewLog.isDebugEnabled()) {
                                                                new StringBuilder("called for toi id ")
                                                                        .append(toi.getTrackId())
                                                                        .append(", vh.mTrackId: '").append(trackId)
                                                                        .append("', title: '")
                                                                        .append(titleView.getText())
                                                                        .append("', toi: '").append(toi)
                                                                        .append("', Thread: ")
                                                                        .append(Thread.currentThread());
                                                            }

                                                            // fetchedTrackId holds the id at request time. If
                                                            // the row was rebound meanwhile, say from track 12
                                                            // to 40, then 12 differs from 40 and the stale
                                                            // status is discarded.
                                                            if (!Objects.equals(fetchedTrackId, trackId)) {
                                                                return;
                                                            }
                                                            offlineStateView.setOfflineState(toi);
                                                        }

                                                        // Lookup failures are ignored, and the badge keeps
                                                        // its current state.
                                                        @Override
                                                        public void onError(Throwable throwable) {
                                                        }

                                                        @Override
                                                        public void onCompleted() {
                                                        }
                                                    });

                                            return;
                                        }

                                        offlineStateView.setOfflineState(toi);
                                    }

                                    @Override
                                    public void onNext(DownloadHelper.TrackOfflineInfo value) {
                                        handleStatus(value);
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        if (DownloadHelper.downloadViewLog.isWarnEnabled()) {
                                            DownloadHelper.downloadViewLog.warn("AbstractTrackViewHolder " +
                                                    "OfflineStatusChange observer.onError()", "called for " +
                                                    "vh.mTrackId: '" + trackId + "', " +
                                                    "vh.mTVTitle: '" + titleView.getText() + "'", throwable);
                                        }
                                    }

                                    @Override
                                    public void onCompleted() {
                                        if (DownloadHelper.downloadViewLog.isDebugEnabled()) {
                                            new StringBuilder("called for vh.mTrackId: '").append(trackId)
                                                    .append("', vh.mTVTitle: '").append(titleView.getText())
                                                    .append("'");
                                        }
                                    }
                                });

                // fetch the current state once
                final Integer boundTrackId = trackId;
                // forceStatusRefresh goes straight to the helper. As with fetchedTrackId, the
                // result is dropped if the row was rebound before it arrived.
                downloadHandler
                        .getTrackOfflineInfoAsync(trackId, forceStatusRefresh)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<DownloadHelper.TrackOfflineInfo>() {
                            private void handleStatus(DownloadHelper.TrackOfflineInfo toi) {
                                if (!Objects.equals(boundTrackId, trackId)) {
                                    return;
                                }
                                if (DownloadHelper.downloadViewLog.isDebugEnabled()) {
                                    new StringBuilder("getTrackOfflineInfoObservable.onNext() called for toi id ")
                                            .append(toi.getTrackId()).append(", vh.mTrackId: ").append(trackId)
                                            .append(", vh.mTVTitle: ").append(titleView.getText()).append(": ")
                                            .append(toi).append(", Thread: ").append(Thread.currentThread());
                                }

                                offlineStateView.setOfflineState(toi);
                            }

                            @Override
                            public void onNext(DownloadHelper.TrackOfflineInfo value) {
                                handleStatus(value);
                            }

                            // Failures of the one-off fetch are ignored.
                            @Override
                            public void onError(Throwable throwable) {
                            }

                            @Override
                            public void onCompleted() {
                            }
                        });

            } else {
                if (DownloadHelper.downloadViewLog.isWarnEnabled()) {
                    DownloadHelper.downloadViewLog.warn("setupView()", "called " +
                            "when downloadHandler null",
                            new Throwable());
                }
            }
        }

        if (fineLogger.isDebugEnabled()) {
            new StringBuilder("called with state ").append((Object) null)
                    .append(", description: ").append(mediaDescription);
        }

        // Non-constant colours can differ per item, so they are applied again on every bind with
        // an animated tint.
        if (!artistColoursAreConstant && artistColours != null) {
            if (SupaPassPlayerApplication.trackLogger.isDebugEnabled()) {
                new StringBuilder("artistColoursAreConstant: ").append(artistColoursAreConstant)
                        .append(", artistColours: ").append(artistColours)
                        .append(", calling tintTrackFields()...");
            }

            // If constant, already tinted in initViewHolderFromView()
            tintFavouriteIcons(artistColours, true);
        }

        // Empties the old reference before replacing it, so anything still holding that
        // WeakReference object sees null.
        if (mediaItemRef != null) {
            mediaItemRef.clear();
        }

        mediaItemRef = new WeakReference<>(description);

        if (fineLogger.isDebugEnabled()) {
            new StringBuilder("description with title '").append(mediaDescription.getTitle())
                    .append("' has subtitle: '").append(mediaDescription.getSubtitle()).append("'");
        }

        // Shows the description's own description text in the track-number view; skipped when the
        // layout has no such view.
        if (trackNumberView != null) {
            trackNumberView.setText(mediaDescription.getDescription());
        }

        titleView.setText(mediaDescription.getTitle());

        // Free-tier tracks never show the padlock. Other tracks show it unless the user subscribes
        // to one of the listed bundles for this artist, checked with the artist id narrowed to int
        // (7L becomes 7). Rows without a padlock view skip the check.
        if (padlockView != null) {
            if (!freeTier) {
                if (SupaPassPlayerApplication.subscriptionLogger.isDebugEnabled()) {
                    new StringBuilder("mFreeTier is false, seeing if user is subscribed to one of artist ")
                            .append(artistId.intValue()).append("'s bundles: ").append(bundleNames)
                            .append("...");
                }

                if (SupaPassPlayerApplication.getInstance().isUserSubscribedToBundle(artistId.intValue(), bundleNames)) {
                    if (SupaPassPlayerApplication.subscriptionLogger.isDebugEnabled()) {
                        new StringBuilder("isUserSubscribedToAChannelBundle(").append(bundleNames)
                                .append(") is true, padlock hidden.");
                    }
                    padlockView.setVisibility(View.GONE);
                } else {
                    if (SupaPassPlayerApplication.subscriptionLogger.isDebugEnabled()) {
                        new StringBuilder("isUserSubscribedToAChannelBundle(").append(bundleNames)
                                .append(") is false, padlock visible.");
                    }
                    padlockView.setVisibility(View.VISIBLE);
                }
            } else {
                if (SupaPassPlayerApplication.subscriptionLogger.isDebugEnabled()) {
                }

                padlockView.setVisibility(View.GONE);
            }
        } else {
            if (SupaPassPlayerApplication.subscriptionLogger.isDebugEnabled()) {
            }
        }

        Bundle extras = mediaDescription.getExtras();
        if (extras != null) {
            // A missing key reads as false, so the heart shows as not favourited.
            boolean isFavourite = extras.getBoolean("MEDIADESCRIPTION_EXTRA_TRACK_IS_FAVOURITE");

            if (SupaPassPlayerApplication.trackLogger.isDebugEnabled()) {
            }

            setFavourite(isFavourite, false);
        } else {
            // Without extras, the heart keeps whatever state the row's previous item left.
            if (SupaPassPlayerApplication.trackLogger.isWarnEnabled()) {
                SupaPassPlayerApplication.trackLogger.warn("TrackMediaItemViewSetupView()", "mediaDescription has no extras", new Throwable());
            }
        }

        return convertView;
    }

    /**
     * Only the filled heart is passed to FavouriteActions. Nothing happens when that icon is
     * absent or was hidden through showFavourites.
     */
    protected final void setFavourite(Boolean favourite, boolean animateHeart) {
        if (this.favouriteTrueIcon != null) {
            if (artistColours != null) {
                Integer highlightColour = artistColours.highlightColour;
            }
            FavouriteActions.setFavouritedImage(this.favouriteTrueIcon,
                    favourite, animateHeart);
        }
    }

    /**
     * Reads the flag from the bound item through FavouriteActions. Needs a bound item that has not
     * been collected.
     */
    protected final Boolean isFavourite() {
        return FavouriteActions.getFavouriteFromDescription(mediaItemRef.get().getDescription());
    }

    /**
     * Returns the bound item's media id. Returns null, with a logged warning, when setupView never
     * ran or the item has been collected.
     */
    final String getContextualMediaId() {
        if (mediaItemRef != null) {
            MediaBrowserCompat.MediaItem mediaItem = this.mediaItemRef.get();
            if (mediaItem != null) {
                return mediaItem.getDescription().getMediaId();
            } else {
                if (fineLogger.isWarnEnabled()) {
                    fineLogger.warn("getContextualMediaId()", "mMediaItemWR.get() returned null. " +
                            "this: " + this, new Throwable());
                }

                return null;
            }
        }

        if (fineLogger.isWarnEnabled()) {
            fineLogger.warn("getContextualMediaId()", "mMediaItemWR is null. " +
                    "this: " + this, new Throwable());
        }
        return null;
    }

    /**
     * Null before the first bind; afterwards, the value read in setupView.
     */
    public final Long getArtistId() {
        return this.artistId;
    }
}
