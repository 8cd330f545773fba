/*
 * Re-applies subscription flags to the held bundle list on each login or subscription change.
 * Values from the subscription stream arrive as null, so the Integer only feeds debug text. It
 * runs on the main thread, which the list's setValue needs.
 */
package unnamed;

import rx.functions.Action1;

final class SubscriptionObserver<T> implements Action1 {
    public static final SubscriptionObserver INSTANCE = new SubscriptionObserver<>();

    @Override
    public final void call(Object o) {
        logSubscriptionChange((Integer) o);
    }

    private static void logSubscriptionChange(Integer status) {
        if (BundleListLoader.getLogger().isDebugEnabled()) {
            BundleListLoader.getLogger();
            new StringBuilder("loggedInOrSubscribedObserver has emitted with int: ").append(status)
                    .append(", calling updateBundleSubscriptionStatus()...");
        }

        BundleListLoader.updateSubscriptionStatus();
        if (BundleListLoader.getLogger().isDebugEnabled()) {
            BundleListLoader.getLogger();
        }
    }
}
