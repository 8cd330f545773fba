/*
 * A concrete track row that uses constant artist colours, shows favourites, and records the track
 * list item layout in layoutId.
 */
package unnamed;

import android.view.View;

import com.supapass.android.player.creativetrade.R;

public final class TrackViewHolder extends AbstractTrackViewHolder {
    public TrackViewHolder(View view, ArtistColours artistColours) {
        super(view, true, artistColours);
        layoutId = R.layout.media_list_item_track;
    }
}
