/*
 * Binds an album row in an expandable album list and drives its offline-download switch. setupView
 * fills in art, title, year and track count, and syncs the switch to the item's offline-requested
 * flag with the listener detached, so syncing never starts a request. A single static listener
 * serves every row. It walks up from the switch to the view tagged with the holder and checks
 * login and subscription before allowing a switch-on. onDownloadSwitchChanged then tints the
 * switch, expands the group and sends the offline request to the media session on a new thread.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.supapass.android.player.MusicService;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;

import java.lang.ref.WeakReference;
import java.util.logging.Level;

/**
 * The layout must contain the offline switch and the title view, both used without null checks.
 */
public final class AlbumViewHolder extends RecyclerView.ViewHolder {
    private static final DebugLogger warnLogger = new DebugLogger(Level.WARNING, AlbumViewHolder.class.getSimpleName());

    TextView yearView;
    TextView trackCountView;
    TextView titleView2;
    SwitchCompat offlineSwitch;
    ImageView expandIcon;
    ImageView albumArtView;

    /**
     * Holds the bound item weakly. It is handed to MusicService.requestOffline when the switch
     * changes.
     */
    protected WeakReference<MediaBrowserCompat.MediaItem> mediaItemRef2;

    /**
     * Shared by all rows, so it carries no holder and recovers one from the view tree. Switching
     * on goes ahead only when checkLoggedInAndSubscribed returns non-null for the artist id parsed
     * from the media id. Switching off always goes ahead.
     */
    private static final CompoundButton.OnCheckedChangeListener downloadSwitchListener = (view, isChecked) -> {
        ViewGroup holderGroup = findHolderGroup(view);

        AlbumViewHolder vh = (AlbumViewHolder) holderGroup.getTag();

        if (isChecked) {
            Integer channelId = IdParser.extractArtistId(vh.contextualMediaId);
            SupaPassPlayerApplication application = SupaPassPlayerApplication.getInstance();
            String colour = vh.artistColours != null ? vh.artistColours.primaryColourString : null;
            if (application.checkLoggedInAndSubscribed(view, channelId) == null) {
                if (warnLogger.isDebugEnabled()) {
                    new StringBuilder("checkLoggedInAndSubscribedToAnyPaidBundleOnSelectingMedia() " +
                            "user not logged in or subscribed to a paid bundle on channel ")
                            .append(channelId).append(", launching login activity...");
                }

                // Nothing was requested, so the switch goes back off without firing again.
                view.setOnCheckedChangeListener(null);
                view.setChecked(false);
                view.setOnCheckedChangeListener(AlbumViewHolder.downloadSwitchListener);
                return;
            }

            if (warnLogger.isDebugEnabled()) {
                new StringBuilder("checkLoggedInAndSubscribedToAnyPaidBundleOnSelectingMedia(")
                        .append(channelId).append(") returned allowed");
            }
        }

        vh.onDownloadSwitchChanged(holderGroup, isChecked);
    };

    /**
     * Set on each bind. While it is null, onDownloadSwitchChanged does nothing, not even tinting.
     */
    String contextualMediaId;
    String title;
    final ArtistColours artistColours;
    /**
     * Group index used for expandGroup; null skips the expansion.
     */
    Integer groupPosition;

    /**
     * Colours are stored before initViews, which tints the expand icon with them.
     */
    public AlbumViewHolder(View view, ArtistColours artistColours, boolean isExpandable) {
        super(view);
        this.artistColours = artistColours;
        initViews(view, isExpandable);
    }

    public static View inflateView(ViewGroup parent, int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    /**
     * Non-expandable rows hide the icon and leave expandIcon null, which later turns off rotation
     * and auto-expansion.
     */
    private void initViews(View view, boolean isExpandable) {
        this.albumArtView = view.findViewById(R.id.album_art);
        this.titleView2 = view.findViewById(R.id.title);
        this.trackCountView = view.findViewById(R.id.numberOfTracks);
        this.yearView = view.findViewById(R.id.year);

        if (isExpandable) {
            this.expandIcon = view.findViewById(R.id.expandableIcon);
        } else {
            ImageView tmp = view.findViewById(R.id.expandableIcon);
            if (tmp != null) {
                tmp.setVisibility(View.GONE);
            }
        }

        this.offlineSwitch = view.findViewById(R.id.offline);
        if (artistColours != null && isExpandable) {
            UiUtils.setTintList2(this.expandIcon, ColorStateList.valueOf(artistColours.highlightColour), false);
        }
        this.offlineSwitch.setOnCheckedChangeListener(downloadSwitchListener);

        // lets the switch listener find this holder from the switch's parents
        view.setTag(this);
    }

    /**
     * convertView must be non-null, since its context supplies the resources. The media item is
     * held weakly, and groupPosition is kept for expansion when the switch turns on.
     */
    public final View setupView(View convertView,
                                final MediaBrowserCompat.MediaItem description,
                                ArtistColours artistColours,
                                PicassoImageLoader imageLoader,
                                boolean collapse, Integer tracksCount, final Integer groupPosition,
                                final ImageUrlLoader.ImageContext imageContext) {
        MediaDescriptionCompat mediaDescription = description.getDescription();
        if (warnLogger.isDebugEnabled()) {
            new StringBuilder("called with state description: '").append(mediaDescription).append("'");
        }
        if (warnLogger.isDebugEnabled()) {
            warnLogger.log(Level.INFO, "setupView()", "called with state description: '" + mediaDescription + "'");
        }

        Context applicationContext = convertView.getContext().getApplicationContext();

        if (mediaItemRef2 != null) {
            mediaItemRef2.clear();
        }
        mediaItemRef2 = new WeakReference<>(description);

        this.groupPosition = groupPosition;

        if (warnLogger.isDebugEnabled()) {
            new StringBuilder("setting holder properties - album description with title '")
                    .append(mediaDescription.getTitle()).append("' has subtitle: '").append(mediaDescription.getSubtitle())
                    .append("', numberOfTracks: '").append(tracksCount).append("'");
        }

        contextualMediaId = mediaDescription.getMediaId();
        title = mediaDescription.getTitle().toString();
        IdParser.extractArtistId(contextualMediaId);

        // When the offline feature is off, the switch is hidden and neither synced nor tinted.
        if (SupaPassPlayerApplication.getInstance().isOfflineFeatureEnabled()) {
            if (mediaDescription != null && mediaDescription.getExtras() != null &&
                    mediaDescription.getExtras().containsKey("MEDIADESCRIPTION_EXTRA_ALBUM_OFFLINE_REQUESTED")) {
                boolean forcePib = mediaDescription.getExtras().getBoolean("MEDIADESCRIPTION_EXTRA_ALBUM_OFFLINE_REQUESTED");

                if (DownloadHelper.downloadLog.isDebugEnabled()) {
                }

                // Changed only when it differs, and with the listener detached, so setChecked does
                // not send a download request.
                if (offlineSwitch.isChecked() != forcePib) {
                    offlineSwitch.setOnCheckedChangeListener(null);
                    offlineSwitch.setChecked(forcePib);
                    offlineSwitch.setOnCheckedChangeListener(downloadSwitchListener);
                }
            } else {
                if (mediaDescription == null) {
                    if (DownloadHelper.downloadLog.isWarnEnabled()) {
                        DownloadHelper.downloadLog.warn("setupView(): description is null", new Throwable());
                    }
                } else if (mediaDescription.getExtras() == null) {
                    if (DownloadHelper.downloadLog.isWarnEnabled()) {
                        DownloadHelper.downloadLog.warn("setupView(): description.getExtras() returned null for " + mediaDescription.getTitle());
                    }
                }

                // Items without the flag reset to off, so a recycled row does not keep the
                // previous album's switch state.
                offlineSwitch.setOnCheckedChangeListener(null);
                offlineSwitch.setChecked(false);
                offlineSwitch.setOnCheckedChangeListener(downloadSwitchListener);
            }

            // The tint follows the switch state after syncing.
            if (!offlineSwitch.isChecked()) {
                applyOffTint(applicationContext);
            } else {
                applyOnTint();
            }
        } else {
            offlineSwitch.setVisibility(View.GONE);
        }

        if (expandIcon != null) {
            // 0 degrees when collapsed, 180 when expanded.
            expandIcon.setRotation(collapse ? 0 : 180);
        }

        if (tracksCount != null) {
            // getQuantityString picks the plural form for the count and also uses the count as the
            // format argument. A null count makes the label invisible but keeps its space.
            trackCountView.setText(applicationContext.getResources().getQuantityString(R.plurals.number_of_songs, tracksCount, tracksCount));
            trackCountView.setVisibility(View.VISIBLE);
        } else {
            if (trackCountView != null) {
                trackCountView.setVisibility(View.INVISIBLE);
            }
        }

        if (yearView != null) {
            // The year comes from the description's subtitle.
            yearView.setText(mediaDescription.getSubtitle());
        }

        this.titleView2.setText(mediaDescription.getTitle());

        Uri albumArtUri = mediaDescription.getIconUri();
        // The placeholder is tinted with the highlight colour, or left untinted without colours.
        ColorStateList darkColour = artistColours != null ? ColorStateList.valueOf(artistColours.highlightColour) : null;
        if (warnLogger.isDebugEnabled()) {
            new StringBuilder("calling fetchAlbumArtImageIntoImageViewWithTintedPlaceholder() with image url '")
                    .append(albumArtUri).append("' to be scaled to ").append(imageContext);
        }
        // The first argument is a label naming the album's title; the art is loaded into
        // albumArtView at the given image context.
        imageLoader.loadAlbumArt("tracks&albums list or album view album art for '" +
                mediaDescription.getTitle() + "'", albumArtUri, this.albumArtView, darkColour, false,
                imageContext);

        if (warnLogger.isDebugEnabled()) {
            warnLogger.log("done for state description: '" + mediaDescription + "'");
        }

        return convertView;
    }
    
    private final void tintSwitchThumb(int colour) {
        UiUtils.tintDrawableLegacy(this.offlineSwitch.getThumbDrawable(), colour);
    }

    private final void tintSwitchTrack(int colour) {
        UiUtils.tintDrawableLegacy(this.offlineSwitch.getTrackDrawable(), colour);
    }

    /**
     * Off state: the thumb gets a darker highlight, and the track gets the theme's
     * foreground_secondary_30 colour, or 0 if the attribute is missing. Does nothing without
     * colours.
     */
    private final void applyOffTint(Context context) {
        if (artistColours != null) {
            tintSwitchThumb(UiUtils.getDarkerColor(artistColours.highlightColour));
            tintSwitchTrack(ThemeUtils.resolveColor(context, R.attr.foreground_secondary_30, 0));
        }
    }

    /**
     * On state: the thumb gets the highlight colour and the track a translucent version of it.
     * Does nothing without colours.
     */
    private final void applyOnTint() {
        if (artistColours != null) {
            tintSwitchThumb(artistColours.highlightColour);
            tintSwitchTrack(UiUtils.getTranslucentColor(artistColours.highlightColour));
        }
    }

    /**
     * Starts at the switch's parent and returns the nearest ancestor whose tag is an
     * AlbumViewHolder, or null when no ancestor is tagged.
     */
    private static ViewGroup findHolderGroup(CompoundButton view) {
        ViewParent vg = view.getParent();
        while (vg != null) {
            if (vg != null && vg instanceof ViewGroup) {
                ViewGroup vgCast = (ViewGroup) vg;
                if (vgCast.getTag() != null && vgCast.getTag() instanceof AlbumViewHolder) {
                    return vgCast;
                }
            }

            vg = vg.getParent();
        }

        return null;
    }

    private final void onDownloadSwitchChanged(final ViewGroup holderGroup, final boolean offline) {
        if (DownloadHelper.downloadLog.isDebugEnabled()) {
            new StringBuilder("called with '").append(offline).append("' for mContextualMediaId '")
                    .append(contextualMediaId).append("'...");
        }

        if (contextualMediaId != null) {
            if (offline) {
                holderGroup.getContext();
                applyOnTint();

                // Expansion expects the row view's direct parent to be an ExpandableListView.
                if (expandIcon != null && groupPosition != null) {
                    ((ExpandableListView) holderGroup.getParent()).expandGroup(groupPosition);
                }
            } else {
                applyOffTint(holderGroup.getContext());
            }

            // Sends the media id, title and flag as a custom session action, then gives the item,
            // if still reachable, to MusicService.
            Runnable runnable = new ActionRunnable() {
                @Override
                public void runAction() {
                    MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(
                            UiUtils.findActionBarCastActivity(holderGroup));

                    Bundle tmpArgs = new Bundle();
                    tmpArgs.putString("CUSTOM_ACTION_BUNDLE_KEY_CONTEXTUAL_MEDIA_ID", contextualMediaId);
                    tmpArgs.putString("CUSTOM_ACTION_BUNDLE_KEY_TITLE", title);
                    tmpArgs.putBoolean("CUSTOM_ACTION_BUNDLE_KEY_REQUEST_OFFLINE", offline);

                    if (DownloadHelper.downloadLog.isDebugEnabled()) {
                    }

                    mediaController.getTransportControls()
                            .sendCustomAction("com.supapass.android.player.offline", tmpArgs);

                    MusicService.requestOffline(mediaItemRef2.get(), offline);
                }
            };

            // the media controller call runs off the main thread
            Thread t = new Thread("onDownloadSwitchChanged") {
                @Override
                public void run() {
                    runnable.run();
                }
            };
            // A new thread is started for every toggle.
            t.start();
        }
    }
}
