/*
 * Wraps one page of comments together with its pagination, so the comments can be handled as a
 * generic PagedResponse.
 */
package unnamed;

import java.util.List;

public class CommentsPage implements PagedResponse<Comment> {
    public List<Comment> comments;
    public Pagination pagination;

    @Override
    public List<Comment> getItems() {
        return comments;
    }

    @Override
    public Pagination getPagination() {
        return pagination;
    }
}
