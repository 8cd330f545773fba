/*
 * Hands out the API client and injects screen fields by delegating to Dagger MembersInjectors
 * built in the constructor. Each injector gets a Provider that reads from the application only
 * when asked, so injected values come from the application's state at injection time rather than
 * at construction time.
 */
package unnamed;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.ui.SupaPassMediaControllerWidget;
import com.supapass.kit.networking.APIClientRetrofitInterface;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * AppComponent over the application, joining the members injectors to their providers.
 */
public final class AppComponentImpl implements AppComponent {
    private final SupaPassPlayerApplication application;
    private final MembersInjector<SearchResultsFragment> searchResultsFragmentInjector;
    private final MembersInjector<SupaPassMediaControllerWidget> mediaControllerWidgetInjector;

    public AppComponentImpl(final SupaPassPlayerApplication application) {
        this.application = application;
        // This provider asks the application for its image loader on each get, so fragments
        // receive whatever instance the application holds.
        this.searchResultsFragmentInjector = MembersInjectorFactory.create(new Provider<PicassoImageLoader>() {
            @Override
            public PicassoImageLoader get() {
                return application.getPicassoImageLoader();
            }
        });
        this.mediaControllerWidgetInjector = SupaPassMediaControllerWidgetInjector.create(new Provider<MediaControllerDependency>() {
            @Override
            public MediaControllerDependency get() {
                // Each get builds a new MediaControllerDependency around the application.
                return new MediaControllerDependency(application);
            }
        });
    }

    @Override
    public APIClientRetrofitInterface getApiClient() {
        // Returns the ApiClientManager's client, so code that gets the client here uses the same
        // base-URL and token interceptor.
        return application.getApiClientManager().getApiClient();
    }

    @Override
    public void inject(SearchResultsFragment fragment) {
        searchResultsFragmentInjector.injectMembers(fragment);
    }

    @Override
    public void inject(SupaPassMediaControllerWidget widget) {
        mediaControllerWidgetInjector.injectMembers(widget);
    }
}
