/*
 * Holds a list of Album models and hands it to the IdListUtils base through getList.
 */
package unnamed;

import com.supapass.kit.database.model.Album;

import java.util.List;

public class AlbumList extends IdListUtils<Album, Integer> {

    private List<Album> albums;

    @Override
    public List<Album> getList() {
        // Returns the field itself, so callers see the same list object rather than a copy.
        return albums;
    }
}
