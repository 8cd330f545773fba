/*
 * Writes the subscription list's toString under the given prefix, and only when the logger has
 * debug enabled.
 */
package unnamed;

import java.util.List;

/**
 * Logs a user's bundle subscriptions.
 */
public final class SubscriptionLogger {
	private SubscriptionLogger() {
	}

	public static void log(List<BundleSubscription> subscriptions, String prefix, Logger logger) {
		if (logger.isDebugEnabled()) {
			logger.log(prefix, "bundleSubscriptions: " + subscriptions);
		}
	}
}
