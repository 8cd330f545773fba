/*
 * Default ExecutorFactory, backed by a single-thread scheduled executor.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class SingleThreadExecutorFactory implements ScheduledExecutorProvider.ExecutorFactory {
  @Override
  public final ScheduledExecutorService newScheduledExecutor() {
    // Each call creates a separate executor with its own worker thread, which keeps running until
    // the caller shuts it down.
    return Executors.newSingleThreadScheduledExecutor();
  }
}
