/*
 * Holds one shared DebugLogger at FINE level, created with the BundleSubscription class, for
 * static access.
 */
package unnamed;

import java.util.logging.Level;

public final class LoggerHolder {
    private static final DebugLogger staticLogger = new DebugLogger(Level.FINE, BundleSubscription.class);

    public static final DebugLogger getStaticLogger() {
        return staticLogger;
    }
}
