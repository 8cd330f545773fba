/*
 * Playlist data holder: id, name and its track ids as integers.
 */
package unnamed;

import java.util.List;

public class PlaylistInfo {
    public Integer id;
    public String name;
    public List<Integer> tracks;
}
