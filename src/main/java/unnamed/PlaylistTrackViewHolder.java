/*
 * Playlist track row holder that adds album art, artist and album-title views to the shared track
 * holder. The constructor selects the playlist track layout, and initViewHolderFromView finds the
 * three extra views after the base setup. bindTrack calls the base setupView, then fills those
 * views from the media item's description and extras. Artist colours come from the caller or, when
 * the caller passes null, from a colour string in the description extras.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;

public final class PlaylistTrackViewHolder extends AbstractTrackViewHolder {
    protected ImageView albumArt;
    protected TextView artistText;
    protected TextView albumTitleText;

    /**
     * Per-instance logger tagged with the runtime class's simple name.
     */
    private final DebugLogger LOG;

    public PlaylistTrackViewHolder(View itemView, boolean onSale, ArtistColours colours, boolean showFavourites) {
        super(itemView, onSale, colours, showFavourites);
        this.LOG = new DebugLogger(this.getClass().getSimpleName());

        // Assigned after the base constructor returns, so it overrides any layout id the base
        // class set.
        this.layoutId = R.layout.media_list_item_playlist_track;
    }

    @Override
    public final View initViewHolderFromView(boolean resetFavouriteIcon, ArtistColours artistColours) {
        // bindTrack writes to the three fields found here, so this must have run on the itemView
        // before any bind.
        super.initViewHolderFromView(resetFavouriteIcon, artistColours);

        this.albumArt = (ImageView) this.itemView.findViewById(R.id.album_art);
        this.artistText = (TextView) this.itemView.findViewById(R.id.artist);
        this.albumTitleText = (TextView) this.itemView.findViewById(R.id.album_title);
        return this.itemView;
    }

    public final View bindTrack(View convertView, MediaBrowserCompat.MediaItem mediaItem, PicassoImageLoader imageLoader, ArtistColours colours, boolean loadImmediately, boolean resetFavouriteIcon) {
        MediaDescriptionCompat description = mediaItem.getDescription();
        ArtistColours playClrs = colours;
        // The extras fallback applies only when the caller passed null colours; if the extras lack
        // the colour string, playClrs stays null.
        if (colours == null && description.getExtras() != null) {
            String artistColourString = description.getExtras().getString("MEDIADESCRIPTION_EXTRA_TRACK_ARTIST_COLOUR_STRING");
            if (artistColourString != null) {
                playClrs = ArtistColours.getInstance(artistColourString, convertView.getContext().getApplicationContext());
            }
        }

        // setupView's returned View replaces convertView and is the one this method returns.
        convertView = this.setupView(convertView, mediaItem, playClrs, loadImmediately, resetFavouriteIcon);
        ColorStateList progressColoursList = null;
        // The progress tint comes from the highlight colour when there is one; otherwise null is
        // passed to the loader.
        if (playClrs != null && playClrs.highlightColour != null) {
            progressColoursList = ColorStateList.valueOf(playClrs.highlightColour.intValue());
        }
        Uri mediaArtUri = description.getIconUri();

        if (this.LOG.isDebugEnabled()) {
            new StringBuilder("using Picasso to load uri into imageView; uri: ").append(mediaArtUri);
        }
        // The loader receives the inverse of loadImmediately and the LIST image context, along
        // with a label built from the description text.
        imageLoader.loadAlbumArt(("playlist album art for track on album '" + description.getDescription() + "'"), mediaArtUri, this.albumArt, progressColoursList, !loadImmediately, ImageUrlLoader.ImageContext.LIST);

        this.artistText.setText(description.getSubtitle());
        String albumTitle = description.getDescription() != null ? description.getDescription().toString() : null;
        // When the description carries extras, the album title is taken from them rather than
        // from the description text.
        Bundle extras = description.getExtras();
        if (extras!=null) {
            albumTitle = extras.getString("MEDIADESCRIPTION_EXTRA_ALBUM_TITLE");
        }
        // With extras present but no album-title key, getString returns null and the title view is
        // hidden, even when the description carries text.
        if (albumTitle != null && albumTitle.length()>0) {
            this.albumTitleText.setText(albumTitle);
            this.albumTitleText.setVisibility(View.VISIBLE);
        } else {
            this.albumTitleText.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    protected final void tintFavouriteIcons(ArtistColours artistColours, boolean onlyIfTinted) {
        // Adds nothing to the base tinting; it only passes both arguments through.
        super.tintFavouriteIcons(artistColours, onlyIfTinted);
    }
}
