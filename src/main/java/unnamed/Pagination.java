package unnamed;

/**
 * "pagination": {
 "current": {
 "offset": 0,
 "limit": 10
 },
 "next": {
 "offset": 10,
 "limit": 10
 }
 }
 */
public class Pagination {
    public PageWindow current;
    /**
     * In the example above, next.offset is 10, which is current.offset 0 plus limit 10.
     */
    public PageWindow next;
}
