/*
 * PagedResponse implementation for posts that returns its public items and pagination fields
 * directly.
 */
package unnamed;

import java.util.List;

public class PostListResponse implements PagedResponse<Post> {
    public List<Post> items;
    public Pagination pagination;

    @Override
    public Pagination getPagination() {
        return pagination;
    }

    @Override
    public List<Post> getItems() {
        return items;
    }
}
