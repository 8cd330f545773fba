/*
 * Holds lists of video collections and videos. Each list is turned into Integer ids through
 * IdListUtils.getListOfIds, which is passed the matching ORMLite Dao.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.supapass.kit.database.model.Video;
import com.supapass.kit.database.model.VideoCollection;

import java.util.List;

public class VideoLibrary {

    List<VideoCollection> collections;
    List<Video> videos;

    public List<Video> getVideos() {
        return videos;
    }

    public List<Integer> getListOfVideoIds(Dao<Video, Integer> videoDao) {
        // Goes through getVideos, so a subclass override of that getter changes which videos are
        // mapped.
        return IdListUtils.getListOfIds(videoDao, getVideos());
    }

    public List<VideoCollection> getVideoCollections() {
        return collections;
    }

    public List<Integer> getListOfVideoCollectionIds(Dao<VideoCollection, Integer> videoCollectionDao) {
        return IdListUtils.getListOfIds(videoCollectionDao, getVideoCollections());
    }
}
