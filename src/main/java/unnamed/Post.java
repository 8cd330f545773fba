/*
 * Data holder for one post tied to an artist id, typed as blog, photos, video or poll, with text,
 * timestamps, images, poll choices and bundle names.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Post {
    public static enum PostType {
        blog, photos, video, poll
    }

    public Integer id;
    public Integer artistId;
    public PostType type;
    public String title;
    public String body;
    public String blurb;
    public String bodyHtml;
    public Long createdAt;
    public Long updatedAt;
    public String source;
    public String url;
    public String thumbnail;
    public Integer active;
    public Boolean allowVotes;
    public Boolean hasCommentsEnabled;

    public String question;

    public ImageInfo headerImage;
    /**
     * Both lists start empty, so they are non-null unless overwritten; every other reference field
     * defaults to null.
     */
    public List<ImageInfo> images = new ArrayList<ImageInfo>();
    public List<PollChoice> choices = new ArrayList<PollChoice>();

    public Collection<String> bundleUniqueNames;
}
