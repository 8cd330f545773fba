/*
 * Base activity that owns a MediaBrowserCompat bound to MusicService and shows a no-connection
 * error bar. getOrCreateMediaBrowser reuses the instance field if it is set, then a static
 * application-wide or configuration-change cache, and only then builds a new browser. onStop
 * disconnects the browser and then drops or caches it according to the application's connect and
 * instance scope settings. A ConnectivityReceiver, onResume and setAutoShowNoConnectivityError all
 * lead into checkForUserVisibleErrors, which sets the bar's text, margin and visibility. The
 * receiver lives from onStart to onStop, and the back stack listener from onResume to onPause.
 * Subclasses supply the bar's top margin and the browser's connection callback.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.media.MediaBrowserCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.supapass.android.player.MusicService;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;

public abstract class ActionBarCastActivity extends SupaPassBaseActivity implements MediaBrowserProvider {
  public static final DebugLogger errorBarLog = new DebugLogger("errorbar");

  /**
   * Read on every checkForUserVisibleErrors call and written as the bar's LayoutParams.topMargin,
   * which is in pixels.
   */
  public abstract int getErrorBarTopMargin();

  /**
   * Fetched on each back stack change, but only used when a new browser is actually built; a
   * reused browser keeps the callback it was created with.
   */
  protected abstract MediaBrowserCompat.ConnectionCallback getConnectionCallback();

  /**
   * Null until getOrCreateMediaBrowser first runs, and reset to null in onStop unless the instance
   * scope keeps it.
   */
  public  MediaBrowserCompat          mediaBrowser;
  /**
   * Set together with errorMessageView by updateToolbar in onStart; the bar methods skip their
   * work while either is null.
   */
  protected View                      errorView;

  private final DebugLogger           logger2                              = new DebugLogger("ActionBarCastActivity(" + this.getClass().getSimpleName() + ")");
  private final  ErrorReporter                errorReporter                        = new ErrorReporter(this, logger2);
  /**
   * Cleared whenever createMediaBrowser builds a new instance, since a new MediaBrowserCompat
   * starts unconnected.
   */
  protected      boolean                      browserConnected                     = false;

  /**
   * Static, so it outlives any one activity: under APPLICATION instance scope every activity
   * shares this one browser.
   */
  private static MediaBrowserCompat applicationScopeCachedMediaBrowser;
  /**
   * Carries one browser from a stopping activity to the recreated activity after a configuration
   * change. createMediaBrowser empties it when it takes the browser.
   */
  private static MediaBrowserCompat activityConfigurationChangeCachedMediaBrowser;

  /**
   * Non-null only between registration in onStart and unregistration in onStop.
   */
  private ConnectivityReceiver       connectivityReceiver                 = null;
  private TextView                   errorMessageView;
  /**
   * When true, the bar shows whenever the network is down; when false, it shows only if the
   * current track is online.
   */
  private boolean                    autoShowNoConnectivityError          = false;
  /**
   * Tri-state, but checkForUserVisibleErrors treats null the same as false; only Boolean.TRUE
   * counts.
   */
  protected       Boolean            currentTrackIsOnline                 = null;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Must run before checkForUserVisibleErrors, which reports the missing view otherwise. If the
   * bar is absent, errorMessageView keeps its earlier value and the failure is reported instead of
   * thrown.
   */
  protected final void updateToolbar() {
    errorView = findViewById(R.id.errorbar);
    if (errorView != null) {
      errorMessageView = (TextView) errorView.findViewById(R.id.error_message);
    } else {
      errorReporter.report("setmErrorView()", "R.id.errorbar view not found", new Throwable());
    }
  }

  /**
   * Set the correct margin for the no connection bar.
   */
  private void updateErrorBarMargin() {
    // Precondition: errorView is non-null and sits in a RelativeLayout, or the cast fails. Setting
    // the params again makes the new margin take effect on the next layout.
    final int errorBarTopMargin = getErrorBarTopMargin();
    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) errorView.getLayoutParams();
    layoutParams.topMargin = errorBarTopMargin;
    errorView.setLayoutParams(layoutParams);
  }

  @Override
  public final MediaBrowserCompat getBrowser() {
    return mediaBrowser;
  }

  @Override
  public void onStart() {
    if (logger2.isTraceEnabled()) {
      new StringBuilder("calling super.onStart() (").append(getClass().getSuperclass().getSimpleName()).append(")...");
    }
    super.onStart();
    // Looks up the bar views before the receiver is registered, so they are in place when the
    // first connectivity broadcast arrives.
    updateToolbar();

    // Registered here, unregistered in onStop().
    if (connectivityReceiver == null) {
      if (SupaPassPlayerApplication.connectivityLog.isDebugEnabled()) { }
      connectivityReceiver = new ConnectivityReceiver();
      registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    } else {
      // A second onStart without an onStop in between keeps the single registration and only logs
      // a warning.
      if (SupaPassPlayerApplication.connectivityLog.isWarnEnabled()) SupaPassPlayerApplication.connectivityLog.warn("ActionBarCastActivity.onStart()", "connectivity listener already registered.", new Throwable());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with the removal in onPause, so back stack changes only touch the media browser while
    // this activity is in the foreground.
    getSupportFragmentManager().addOnBackStackChangedListener(connectivityListener);
    // Connectivity may have changed while the activity was paused, so the bar is rechecked on
    // every resume.
    checkForUserVisibleErrors(false);
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onPause() {
    super.onPause();
    getSupportFragmentManager().removeOnBackStackChangedListener(connectivityListener);
  }

  @Override
  public void onStop() {
    super.onStop();
    if (connectivityReceiver != null) {
      unregisterReceiver(connectivityReceiver);
      connectivityReceiver = null;
    }

    // If no browser was ever created there is nothing to disconnect or cache. Under APPLICATION
    // connect scope neither branch condition holds, so disconnect is not called here. Example:
    // ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE during a rotation has isChangingConfigurations()
    // true, so the browser stays connected.
    if (mediaBrowser != null) {
      // if MediaBrowserCompat connected, disconnect always for MEDIABROWSER_CONNECT_SCOPE.ACTIVITY
      if (SupaPassPlayerApplication.mediaBrowserConnectScope == SupaPassPlayerApplication.MediaBrowserScope.ACTIVITY  ||
      // else if MEDIABROWSER_CONNECT_SCOPE.ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE, only disconnect if !isChangingConfiguration()
          SupaPassPlayerApplication.mediaBrowserConnectScope == SupaPassPlayerApplication.MediaBrowserScope.ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE && !isChangingConfigurations()) {
        if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
          new StringBuilder("MEDIABROWSER_CONNECT_SCOPE: ").append(SupaPassPlayerApplication.mediaBrowserConnectScope).append(", calling mMediaBrowser.disconnect()...");
        }
        mediaBrowser.disconnect();
      }

      /** for MEDIABROWSER_INSTANCE_SCOPE.APPLICATION do nothing it just stays in memory **/
      if (SupaPassPlayerApplication.mediaBrowserInstanceScope != SupaPassPlayerApplication.MediaBrowserScope.ACTIVITY &&
          (SupaPassPlayerApplication.mediaBrowserInstanceScope != SupaPassPlayerApplication.MediaBrowserScope.ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE || isChangingConfigurations())) {
        // keep the instance across a configuration change
        if (SupaPassPlayerApplication.mediaBrowserInstanceScope == SupaPassPlayerApplication.MediaBrowserScope.ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE) {
          if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
            new StringBuilder("MEDIABROWSER_INSTANCE_SCOPE: ").append(SupaPassPlayerApplication.mediaBrowserInstanceScope).append(", saving mMediaBrowser in activityConfigurationChangeCachedMediaBrowser...");
          }
          // createMediaBrowser() takes this reference and clears the cache, so a browser is
          // handed over at most once.
          activityConfigurationChangeCachedMediaBrowser = mediaBrowser;
        }
      } else {
        /** MEDIABROWSER_INSTANCE_SCOPE is ACTIVITY, or ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE
         * without a configuration change, so the reference is cleared. **/
        if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
          new StringBuilder("MEDIABROWSER_INSTANCE_SCOPE: ").append(SupaPassPlayerApplication.mediaBrowserInstanceScope).append(", setting mMediaBrowser to null...");
        }
        // The next getOrCreateMediaBrowser() call builds a fresh instance. Under APPLICATION
        // scope the field keeps its value across stops.
        mediaBrowser = null;
        if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
        }
      }
    }
  }

  /**
   * Reads EXTRA_NO_CONNECTIVITY, defaulting to false when it is absent. Both outcomes call
   * onConnectivityChanged, and the passed flag only feeds logging there.
   */
  final class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
        if (SupaPassPlayerApplication.connectivityLog.isDebugEnabled()) { }
        ActionBarCastActivity.this.onConnectivityChanged(false);
      } else {
        if (SupaPassPlayerApplication.connectivityLog.isDebugEnabled()) { }
        onConnectivityChanged(true);
      }
    }
  }

  /**
   * Called by the connectivity receiver; rechecks the error bar.
   * @param networkAvailable
   */
  protected final void onConnectivityChanged(final boolean networkAvailable) {
    if (SupaPassPlayerApplication.connectivityLog.isDebugEnabled()) {
      new StringBuilder("internet available: ").append(networkAvailable).append(", autoShowNoConnectivityError: ").append(this.autoShowNoConnectivityError).append(", calling checkForUserVisibleErrors()...");
    }
    checkForUserVisibleErrors(false);
  }

  @Override
  public void onBackPressed() {
    final FragmentManager fragmentManager = getSupportFragmentManager();
    if (fragmentManager.getBackStackEntryCount() > 0) {
      if (MiniPlayerBaseActivity.fragmentCommitLog.isDebugEnabled()) { }
      fragmentManager.popBackStack();
    } else {
      if (MiniPlayerBaseActivity.fragmentCommitLog.isDebugEnabled()) { }
      try {
        super.onBackPressed();
      } catch (Throwable t) {
        if (logger2.isWarnEnabled()) logger2.warn("onBackPressed()", "super.onBackPressed() threw exception. this: " + this, t);
      }
    }
  }

  /**
   * Returns a drawable for the passed colour.
   * @param colour Colour int for the drawable.
   */
  protected final Drawable setActionBarBackgroundColour(final int colour) {
    // The colour int goes straight to UiUtils.getDrawableCompat; nothing is applied to the action
    // bar here.
    return UiUtils.getDrawableCompat(this, colour);
  }

  @Override
  public void setTitle(final CharSequence titleToDisplay) {
    super.setTitle(titleToDisplay);
    // toolbar comes from the superclass and may still be null. The activity title is always set,
    // the toolbar's only when it exists.
    if (toolbar != null) {
      toolbar.setTitle(titleToDisplay);
    }
  }

  @Override
  public void setTitle(final int resourceStringId) {
    super.setTitle(resourceStringId);
    // Same null guard as the CharSequence overload.
    if (toolbar != null) {
      toolbar.setTitle(resourceStringId);
    }
  }

  /**
   * Shows the no connection error bar.
   */
  protected final void isToolbarBackgroundTransparent() {
    if (errorBarLog.isDebugEnabled()) {
      new StringBuilder("mErrorView: ").append(errorView).append(", mErrorMessage: ").append(errorMessageView);
    }
    // Unlike checkForUserVisibleErrors, this neither checks connectivity nor applies the margin;
    // it only forces the no-connection text and shows the bar.
    if (errorView != null && errorMessageView != null) {
      errorMessageView.setText(R.string.error_no_connection);
      errorView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shows or hides the error bar depending on connectivity, the auto-show setting,
   * whether the current track is online and the passed flag.
   * @param forceError If true then the user must see an error message.
   */
  public final void checkForUserVisibleErrors(final boolean forceError) {
    if (SupaPassPlayerApplication.connectivityLog.isDebugEnabled()) {
      new StringBuilder().append(this.getClass().getSimpleName()).append(".checkForUserVisibleErrors()");
      new StringBuilder("called with forceError '").append(forceError).append("', mAutoShowNoConnectivityError: '").append(autoShowNoConnectivityError).append("'");
    }
    if (errorBarLog.isDebugEnabled()) {
      new StringBuilder().append(this.getClass().getSimpleName()).append(".checkForUserVisibleErrors()");
      new StringBuilder("called with forceError '").append(forceError).append("', mAutoShowNoConnectivityError: '").append(autoShowNoConnectivityError).append("'");
      new Throwable();
    }
    // Both views must exist, which means updateToolbar has run. Otherwise the call is reported,
    // for example when it comes before onStart.
    if (errorView != null && errorMessageView != null) {
      boolean showError = false;

      final ApiClientManager.ClientStatus internetAvailabilityChecker = getPlayerApplication().getInternetAvailabilityChecker();
      final boolean networkAvailable = internetAvailabilityChecker.isInternetAvailable();
      // Offline takes precedence over forceError. With no network and either autoShow or an online
      // current track, the bar shows the no-connection text even when forceError is true. Example:
      // offline, autoShow false, currentTrackIsOnline null means no bar.
      if (!networkAvailable && (autoShowNoConnectivityError || Boolean.TRUE.equals(currentTrackIsOnline))) {
        showError = true;
        if (errorBarLog.isDebugEnabled()) {
          new StringBuilder("setting bar visible because there's no network connected and autoShowNoConnectivityError is: ").append(autoShowNoConnectivityError).append(" and currentTrackIsOnline is: ").append(currentTrackIsOnline);
        }
        errorMessageView.setText(R.string.error_no_connection);
      } else {
        // Reached when the network is up, or when it is down but neither condition asks for the
        // bar. Example: online with forceError true shows the loading-media text; online with
        // forceError false leaves showError false and the bar GONE.
        if (forceError) {
          if (logger2.isWarnEnabled()) logger2.warn("checkForUserVisibleErrors()", "Called with forceError=true", new Throwable());
          showError = true;
          errorMessageView.setText(R.string.error_loading_media);
        }
        if (errorBarLog.isDebugEnabled()) {
          new StringBuilder("not setting bar visible because internetAvailabilityChecker.isInternetAvailable(): ").append(internetAvailabilityChecker.isInternetAvailable()).append(", mAutoShowNoConnectivityError is: ").append(autoShowNoConnectivityError).append(" and currentTrackIsOnline is: ").append(currentTrackIsOnline);
        }
      }

      // Reapplied on every call, even when visibility does not change, so a changed subclass
      // margin is picked up.
      updateErrorBarMargin();
      final int desiredVisibility = showError ? View.VISIBLE : View.GONE;
      // The parent's layout animation is scheduled only on a real visibility change, so repeated
      // checks with the same result don't re-animate. This assumes the parent is a ViewGroup.
      if (errorView.getVisibility() != desiredVisibility) {
        if (errorBarLog.isDebugEnabled()) {
          new StringBuilder().append(this.getClass().getSimpleName()).append(".checkForUserVisibleErrors()");
        }
        ((ViewGroup) errorView.getParent()).scheduleLayoutAnimation();
        errorView.setVisibility(desiredVisibility);
      } else {
        if (errorBarLog.isDebugEnabled()) {
          new StringBuilder().append(this.getClass().getSimpleName()).append(".checkForUserVisibleErrors()");
        }
      }
    } else {
      ErrorReporter.prepare();
      errorReporter.report("checkForUserVisibleErrors()", "error view not found", new Throwable());
    }
  }

  /**
   * Called on each back stack change. getOrCreateMediaBrowser returns the existing browser while
   * the field is set, so a new browser is built only after onStop has cleared it.
   */
  private final FragmentManager.OnBackStackChangedListener connectivityListener = new FragmentManager.OnBackStackChangedListener() {
    @Override
    public final void onBackStackChanged() {
      if (MiniPlayerBaseActivity.fragmentCommitLog.isDebugEnabled()) { }
      getOrCreateMediaBrowser(getConnectionCallback());
    }
  };

  private MediaBrowserCompat createMediaBrowser(final MediaBrowserCompat.ConnectionCallback mediaBrowserConnectionCallback) {
    MediaBrowserCompat mediaBrowser = null;
    Context context = this;
    // Lookup order: the application-wide cache when the instance scope is APPLICATION, then the
    // configuration-change cache under RETAIN scope, otherwise a new instance.
    if (applicationScopeCachedMediaBrowser != null && SupaPassPlayerApplication.mediaBrowserInstanceScope ==
        SupaPassPlayerApplication.MediaBrowserScope.APPLICATION) {
      if (logger2.isDebugEnabled()) {
        new StringBuilder("MEDIABROWSER_INSTANCE_SCOPE is '").append(SupaPassPlayerApplication.mediaBrowserInstanceScope)
            .append("' and applicationScopeCachedMediaBrowser is set, returning it: ").append(applicationScopeCachedMediaBrowser);
      }
      mediaBrowser = applicationScopeCachedMediaBrowser;
      if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
        new StringBuilder("returning cached MediaBrowser applicationScopeCachedMediaBrowser: ").append(applicationScopeCachedMediaBrowser);
      }
    } else if (activityConfigurationChangeCachedMediaBrowser != null && SupaPassPlayerApplication.mediaBrowserInstanceScope ==
      SupaPassPlayerApplication.MediaBrowserScope.ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE) {
      if (logger2.isDebugEnabled()) {
        new StringBuilder("MEDIABROWSER_INSTANCE_SCOPE is '")
            .append(SupaPassPlayerApplication.mediaBrowserInstanceScope)
            .append("' and activityConfigurationChangeCachedMediaBrowser is set, returning it: ")
            .append(activityConfigurationChangeCachedMediaBrowser);
      }
      mediaBrowser = activityConfigurationChangeCachedMediaBrowser;
      if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
        new StringBuilder("returning cached MediaBrowser activityConfigurationChangeCachedMediaBrowser: ").append(activityConfigurationChangeCachedMediaBrowser);
      }
      // Emptied on take, so a second activity cannot pick up the same handed-over browser.
      activityConfigurationChangeCachedMediaBrowser = null;
    } else {
      // mediaBrowser cached only on APPLICATION scope.
      activityConfigurationChangeCachedMediaBrowser = null;
      if (logger2.isDebugEnabled()) {
        new StringBuilder("MEDIABROWSER_INSTANCE_SCOPE is '").append(SupaPassPlayerApplication.mediaBrowserInstanceScope)
            .append("', applicationScopeCachedMediaBrowser is: '").append(applicationScopeCachedMediaBrowser).append("', creating it...");
      }
      if (SupaPassPlayerApplication.mediaBrowserInstanceScope ==
          SupaPassPlayerApplication.MediaBrowserScope.APPLICATION) {
        // A browser that will be kept in a static field is built on the application context
        // instead of this activity, since the field outlives the activity.
        context = getApplicationContext();
      }
      if (logger2.isDebugEnabled()) {
        new StringBuilder("creating new MediaBrowserCompat with MusicService.class and context '").append(context).append("'...");
        new Throwable();
      }
      // The service component always uses the application context, and no root hints bundle is
      // passed.
      mediaBrowser = new MediaBrowserCompat(context, new ComponentName(getApplicationContext(), MusicService.class), mediaBrowserConnectionCallback, null);
      if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
        new StringBuilder("created new MediaBrowser: ").append(mediaBrowser);
      }

      browserConnected = false;
      if (logger2.isDebugEnabled()) {
        new StringBuilder("new MediaBrowserCompat created: ").append(mediaBrowser);
      }
      if (SupaPassPlayerApplication.mediaBrowserInstanceScope ==
          SupaPassPlayerApplication.MediaBrowserScope.APPLICATION) {
        // Only APPLICATION scope fills this cache, so later activities take the first branch
        // above.
        applicationScopeCachedMediaBrowser = mediaBrowser;
      }
    }
    return mediaBrowser;
  }

  /**
   * Returns the current MediaBrowserCompat instance, creating or reusing a cached one if none is set.
   * @return The MediaBrowserCompat instance.
   */
  public final MediaBrowserCompat getOrCreateMediaBrowser(final MediaBrowserCompat.ConnectionCallback mediaBrowserConnectionCallback) {
      // When a browser is already set, the passed callback is ignored and not attached to it.
      if (mediaBrowser == null) {
        mediaBrowser = createMediaBrowser(mediaBrowserConnectionCallback);
        if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
          new StringBuilder("mMediaBrowser set to response from createMediaBrowser(): ").append(mediaBrowser);
        }
      } else {
        if (logger2.isDebugEnabled()) {
          new StringBuilder("getOrCreateMediaBrowser() called when mediaBrowser is set: ").append(mediaBrowser);
        }
      }
    return mediaBrowser;
  }

  /**
   * A screen holding comment text not yet sent; the discard dialog clears it.
   */
  public interface UnsentCommentHandler {
    void clearUnsent();
  }

  /**
   * The shown fragment that holds unsent comment text, or null.
   */
  public UnsentCommentHandler getUnsentCommentHandler() {
    // Returns the first visible match in the order getFragments() gives; any other visible
    // handlers are not considered.
    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
      if (fragment instanceof UnsentCommentHandler && fragment.isVisible()) {
        return (UnsentCommentHandler) fragment;
      }
    }
    return null;
  }

  /**
   * Fullscreen video takes the whole screen: no toolbar and no system bars.
   */
  public void onVideoFullscreenEntered() {
    if (getSupportActionBar() != null) {
      // Hides the action bar before the system bars; onVideoFullscreenExited restores them in
      // reverse order.
      getSupportActionBar().hide();
    }
    hideSystemUi();
  }

  public void onVideoFullscreenExited() {
    showSystemUi();
    if (getSupportActionBar() != null) {
      getSupportActionBar().show();
    }
  }

  public final void setSystemUIFlagFullscreen() {
    // Hides only the system UI; the action bar stays as it is.
    hideSystemUi();
  }

  /**
   * Sets whether the no connectivity error is shown automatically and rechecks the error bar.
   * @param autoShowNoConnectivityError
   */
  public final void setAutoShowNoConnectivityError(final boolean autoShowNoConnectivityError) {
    if (SupaPassPlayerApplication.connectivityLog.isDebugEnabled()) {
      new StringBuilder("called with '").append(autoShowNoConnectivityError).append("'");
    }
    // Stored before the recheck so checkForUserVisibleErrors sees the new value at once.
    this.autoShowNoConnectivityError = autoShowNoConnectivityError;
    checkForUserVisibleErrors(false);
  }
}
