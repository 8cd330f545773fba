package unnamed;

/**
 * The stream url the server gives for a video post.
 */
public final class VideoStream {
    public String url;
}
