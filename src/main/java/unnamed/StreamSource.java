package unnamed;

/**
 * Options and callback a stream can be prepared with; the callers pass neither.
 */
public final class StreamSource {

    private StreamSource() {
    }

    public static final class StreamOptions {
    }

    public interface StreamCallback {
    }
}
