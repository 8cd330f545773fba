/*
 * Holds one page of social posts, exposing its items list and pagination through the PagedResponse
 * interface.
 */
package unnamed;

import java.util.List;

public class SocialPostsResponse implements PagedResponse<SocialPost> {
    public List<SocialPost> items;
    public Pagination pagination;

    @Override
    public List<SocialPost> getItems() {
        return items;
    }

    @Override
    public Pagination getPagination() {
        return pagination;
    }
}
