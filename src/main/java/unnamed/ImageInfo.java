/*
 * Plain data holder for an image url and its pixel size.
 */
package unnamed;

public class ImageInfo {
    public String url;
    public Integer width;
    public Integer height;
}
