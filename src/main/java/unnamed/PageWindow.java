/*
 * Offset and limit pair describing one window of a paged result.
 */
package unnamed;

public class PageWindow {
    public Integer offset;
    public Integer limit;
}
