/*
 * Holds a list of Artist models and hands it to the IdListUtils base through getList.
 */
package unnamed;

import com.supapass.kit.database.model.Artist;

import java.util.List;

public class ArtistList extends IdListUtils<Artist, Integer> {

    private List<Artist> artists;

    @Override
    public List<Artist> getList() {
        // Returns the field itself, so callers see the same list object rather than a copy.
        return artists;
    }
}
