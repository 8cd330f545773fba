package contentserver;

import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import unnamed.ApiClientManager;

/**
 * Starts the content-server stand-in on a free localhost port for a test and points the app's
 * "api_base_url" setting at it.
 */
public class ContentServerRule extends ExternalResource {
	private ContentServer server;

	@Override
	protected void before() throws Throwable {
		server = new ContentServer();
		String apiUrl = server.start(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(ApiClientManager.PREF_API_BASE_URL, apiUrl).commit();
	}

	@Override
	protected void after() {
		server.stop();
	}

	public ContentServer server() {
		return server;
	}
}
