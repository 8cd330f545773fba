/*
 * Dagger members injector that fills the widget's dependency field from a provider; create()
 * builds one, and injectMembers() takes a value from the provider on each call.
 */
package unnamed;

import com.supapass.android.player.ui.SupaPassMediaControllerWidget;

import dagger.MembersInjector;
import javax.inject.Provider;

public final
class SupaPassMediaControllerWidgetInjector
        implements    MembersInjector<SupaPassMediaControllerWidget> {
  private final Provider<MediaControllerDependency>   dependencyProvider;

  private SupaPassMediaControllerWidgetInjector(
      Provider<MediaControllerDependency> dependencyProvider) {  assert dependencyProvider != null;
    this.dependencyProvider = dependencyProvider    ;
  }

  public static MembersInjector<SupaPassMediaControllerWidget> create(
      Provider<MediaControllerDependency> dependencyProvider) {    return new
      SupaPassMediaControllerWidgetInjector(dependencyProvider)    ;
  }

  @Override
  public void injectMembers(SupaPassMediaControllerWidget instance) {  if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }    (instance).dependency    = (dependencyProvider.get())    ;
  }
}
