/*
 * Holds a single lazily created ExecutorFactory that all callers share.
 */
package unnamed;

import java.util.concurrent.ScheduledExecutorService;

public final class ScheduledExecutorProvider {
  private static ExecutorFactory factory = null;

  public static synchronized ExecutorFactory getExecutorFactory() {
    // Because the method is synchronized, concurrent first calls still create only one factory.
    if (factory == null) {
      factory = new SingleThreadExecutorFactory();
    }
    return factory;
  }

  public interface ExecutorFactory {
    ScheduledExecutorService newScheduledExecutor();
  }
}
