package unnamed;

import com.supapass.android.player.SupaPassPlayerApplication;

import javax.inject.Inject;

/**
 * What the media controller widget asks of the app: whether video may stream now.
 */
public class MediaControllerDependency {
    private final SupaPassPlayerApplication application;

    @Inject
    public MediaControllerDependency(SupaPassPlayerApplication application) {
        this.application = application;
    }

    public DownloadHelper.DownloadDisallowedReason getStreamingDisallowedReason(boolean userForcedCellular) {
        return VideoExoPlayerFragment.checkStreamingAllowed(application, userForcedCellular);
    }
}
