package unnamed;

import com.supapass.android.player.ui.SupaPassMediaControllerWidget;

/**
 * Fills a SupaPassMediaControllerWidget's dependency field from the provider.
 */
public final
class SupaPassMediaControllerWidgetInjector
        implements    bsr<SupaPassMediaControllerWidget> {
  private final bwx<MediaControllerDependency>   dependencyProvider;

  private SupaPassMediaControllerWidgetInjector(
      bwx<MediaControllerDependency> dependencyProvider) {  assert dependencyProvider != null;
    this.dependencyProvider = dependencyProvider    ;
  }

  public static bsr<SupaPassMediaControllerWidget> create(
      bwx<MediaControllerDependency> dependencyProvider) {    return new
      SupaPassMediaControllerWidgetInjector(dependencyProvider)    ;
  }

  @Override
  public void a(SupaPassMediaControllerWidget instance) {  if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }    (instance).dependency    = (dependencyProvider.a())    ;
  }
}
