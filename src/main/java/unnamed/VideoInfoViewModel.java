package unnamed;

import android.view.View;

/**
 * The intro video on an artist's info page: its thumbnail url and the tap on play.
 */
public interface VideoInfoViewModel {
    String getVideoUrl();

    void onPlayClick(View v);
}
