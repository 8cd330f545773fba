package unnamed;

import java.util.logging.Level;

/**
 * A Logger for debugging output: it logs at FINE unless given another level.
 */
public class DebugLogger extends Logger {
    public DebugLogger(String tag) {
        super(Level.FINE, tag);
    }

    public DebugLogger(Object owner) {
        super(Level.FINE, owner);
    }

    public DebugLogger(Level level, String tag) {
        super(level, tag);
    }

    public DebugLogger(Level level, Object owner) {
        super(level, owner);
    }

    /**
     * Kotlin callers write logger { "message" }; the message is built only when debug is on.
     */
    public void invoke(kotlin.jvm.functions.Function0<String> message) {
        if (isDebugEnabled()) {
            log(message.invoke());
        }
    }
}
