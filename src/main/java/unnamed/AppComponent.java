package unnamed;

import com.supapass.android.player.ui.SupaPassMediaControllerWidget;
import com.supapass.kit.networking.APIClientRetrofitInterface;

/**
 * The application's object graph: the API client, and the fields injected into screens.
 */
public interface AppComponent {
    APIClientRetrofitInterface getApiClient();

    void inject(SearchResultsFragment fragment);

    void inject(SupaPassMediaControllerWidget widget);
}
