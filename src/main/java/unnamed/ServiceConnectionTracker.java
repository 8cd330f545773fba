/*
 * Wraps Context service binding: bindService refuses to bind an explicit component whose package
 * PackageUtils reports as blocked and otherwise forwards to Context.bindService, while
 * unbindService forwards directly. A lazily created singleton also holds four string lists, which
 * the constructor sets to empty.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.List;

public final class ServiceConnectionTracker {
  private static final Object lock = new Object();

  private static volatile ServiceConnectionTracker instance = null;
  private final List<String> allowlistPackages;
  private final List<String> allowlistCertificates;
  private final List<String> denylistPackages;
  private final List<String> denylistCertificates;
  private static boolean initialized = false;

  public static ServiceConnectionTracker getInstance() {
    // Double-checked locking: the volatile field lets this unlocked check see only a fully built
    // instance, and the second check under the lock stops two threads from each creating one.
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new ServiceConnectionTracker();
        }
      }
    }
    return instance;
  }

  private ServiceConnectionTracker() {
    // Collections.EMPTY_LIST is immutable, so these lists stay empty, and adding to any of them
    // throws UnsupportedOperationException.
    allowlistPackages = Collections.EMPTY_LIST;
    allowlistCertificates = Collections.EMPTY_LIST;
    denylistPackages = Collections.EMPTY_LIST;
    denylistCertificates = Collections.EMPTY_LIST;
  }

  public static boolean bindService(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
    ComponentName componentName = intent.getComponent();
    // Binding is skipped only for an explicit component whose package is blocked.
    return (componentName == null
        || !PackageUtils.isPackageBlocked(context, componentName.getPackageName())) && context
        .bindService(intent, serviceConnection, flags);
  }

  public static boolean bindServiceLogged(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
    context.getClass().getName();
    // Gives the same result as bindService for the same arguments, including false for a blocked
    // package.
    return bindService(context, intent, serviceConnection, flags);
  }

  @SuppressLint("UntrackedBindService")
  public static void unbindService(Context context, ServiceConnection serviceConnection) {
    context.unbindService(serviceConnection);
  }
}
