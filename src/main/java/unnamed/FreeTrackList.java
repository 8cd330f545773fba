package unnamed;

import com.supapass.kit.database.model.FreeTrack;

import java.util.List;

/**
 * Holds a list of FreeTrack models and hands it to the IdListUtils base through getList.
 */
public class FreeTrackList extends IdListUtils<FreeTrack, Integer> {
    private List<FreeTrack> tracks;

    @Override
    public List<FreeTrack> getList() {
        return tracks;
    }
}
