/*
 * Common view of a paged reply: its items plus pagination, which may be null.
 */
package unnamed;

import java.util.List;

import javax.annotation.Nullable;

public interface PagedResponse<T> {
    List<T> getItems();
    @Nullable Pagination getPagination();
}
