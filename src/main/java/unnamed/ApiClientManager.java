/*
 * Builds one Retrofit API client whose every request passes through an OkHttp interceptor. The
 * interceptor moves the request onto the base URL from preferences and adds the stored token as a
 * Bearer Authorization header, so a change to either setting applies to the next request without
 * rebuilding the client. Calls go through execute or executeAllowingCodes, which check
 * ClientStatus first and turn HTTP and connection failures into the networking exceptions.
 * ClientStatus wraps the system connectivity service and pushes a change event each time a
 * connectivity broadcast arrives.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.networking.APIClientRetrofitInterface;
import com.supapass.kit.networking.AuthenticationRESTException;
import com.supapass.kit.networking.InternetUnavailableException;
import com.supapass.kit.networking.RESTException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Holds the API client, the user's auth token and the connection status. The server's base URL is
 * the setting "api_base_url", read on every request (default: R.string.api_base_url).
 */
public class ApiClientManager {
	public static final String PREF_API_BASE_URL = "api_base_url";
	public static final String PREF_AUTH_TOKEN = "auth_token";
	public static final String AUTH_HEADER = "Authorization";
	public static final String CLOUDFRONT_PIN = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";

	private static final Logger logger = new Logger("ApiClientManager");

	private final Context context;
	private final SharedPreferences preferences;
	private final ClientStatus clientStatus;
	private final APIClientRetrofitInterface apiClient;

	public ApiClientManager(Context context) {
		// Keeping the application context rather than the caller's avoids holding an Activity for
		// as long as this manager lives; ClientStatus registers its receiver on this same context.
		this.context = context.getApplicationContext();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.clientStatus = new ClientStatus(this.context);
		OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(chain -> {
			Request request = chain.request();
			HttpUrl url = request.url();
			// Rebuilds the request's path without its leading slash, plus its query; for example
			// path '/tracks/5' with query 'format=hls' gives 'tracks/5?format=hls', which resolve
			// then treats as relative to the base path.
			String relative = url.encodedPath().substring(1) + (url.encodedQuery() != null ? "?" + url.encodedQuery() : "");
			// HttpUrl.resolve keeps the base path up to its last slash, so a base path '/v1/'
			// yields '/v1/tracks/5?format=hls', while '/v1' without the trailing slash would drop
			// 'v1'.
			Request.Builder builder = request.newBuilder().url(getBaseUrl().resolve(relative));
			// The token is read on each request, so a token set or cleared by setAuthToken applies
			// to the next call; with no token, no Authorization header is added.
			String token = getAuthToken();
			if (token != null) {
				builder.header(AUTH_HEADER, "Bearer " + token);
			}
			return chain.proceed(builder.build());
		}).build();
		// The base URL given to Retrofit only fixes the path shape here; the interceptor replaces
		// scheme, host and path prefix on every call.
		this.apiClient = new Retrofit.Builder()
				.baseUrl("http://localhost/")
				.client(okHttpClient)
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.build()
				.create(APIClientRetrofitInterface.class);
	}

	public HttpUrl getBaseUrl() {
		// The setting is read on each call, so a changed value takes effect without a restart; a
		// string that is not a valid http or https URL makes HttpUrl.get throw.
		return HttpUrl.get(preferences.getString(PREF_API_BASE_URL, context.getString(R.string.api_base_url)));
	}

	public APIClientRetrofitInterface getApiClient() {
		return apiClient;
	}

	public ClientStatus getClientStatus() {
		return clientStatus;
	}

	public String getAuthToken() {
		return preferences.getString(PREF_AUTH_TOKEN, null);
	}

	/**
	 * Stores the token the server gave at log-in or sign-up; null logs the user out.
	 */
	public void setAuthToken(String authToken) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so getAuthToken sees the new value immediately.
		preferences.edit().putString(PREF_AUTH_TOKEN, authToken).apply();
	}

	public boolean hasAuthToken() {
		return getAuthToken() != null;
	}

	/**
	 * Same as executeAllowingCodes with no allowed codes, so every non-2xx answer throws.
	 */
	public <T> T execute(Call<T> call) throws IOException, RESTException, InternetUnavailableException {
		return executeAllowingCodes(call, null);
	}

	/**
	 * Returns the body of a successful answer, or null for an answer whose code is allowed. Any
	 * other answer throws a RESTException carrying its code and body (AuthenticationRESTException
	 * for 401 and 403); an unreachable server throws InternetUnavailableException.
	 */
	public <T> T executeAllowingCodes(Call<T> call, int[] allowedCodes) throws IOException, RESTException, InternetUnavailableException {
		// Only a definite 'not connected' stops the call here; when the system can't tell,
		// isInternetAvailable is true and the call is tried.
		if (!clientStatus.isInternetAvailable()) {
			throw new InternetUnavailableException();
		}
		Response<T> response;
		try {
			// Other IOExceptions, such as a socket timeout, propagate unchanged as IOException
			// rather than InternetUnavailableException.
			response = call.execute();
		} catch (ConnectException | UnknownHostException | NoRouteToHostException e) {
			throw new InternetUnavailableException(e);
		}
		if (response.isSuccessful()) {
			// The body may itself be null, for example for a 204 answer, so a null return does not
			// by itself show that an allowed code was hit.
			return response.body();
		}
		if (allowedCodes != null) {
			for (int allowedCode : allowedCodes) {
				if (allowedCode == response.code()) {
					return null;
				}
			}
		}
		// string() reads and consumes the error body, so it is read once here and handed to the
		// exception for callers to inspect.
		String body = response.errorBody() != null ? response.errorBody().string() : null;
		if (logger.isDebugEnabled()) {
			logger.log("execute()", call.request().url() + " answered " + response.code() + ": " + body);
		}
		// 401 and 403 become the AuthenticationRESTException subtype, letting callers catch
		// refused credentials apart from other failures; any other code, for example 500, throws
		// the plain RESTException.
		if (response.code() == 401 || response.code() == 403) {
			throw new AuthenticationRESTException(response.code(), response.message(), body);
		}
		throw new RESTException(response.code(), response.message(), body);
	}

	public PlaybackSettings fetchPlaybackSettings(Integer trackId, String preferredStreamFormat) throws IOException, RESTException, InternetUnavailableException {
		return execute(apiClient.getPlaybackSettings(trackId, preferredStreamFormat));
	}

	/**
	 * The URL of a track's file for an offline download, or null when the server gives none.
	 */
	public String getDownloadUrl(Integer trackId, String sessionKey) throws IOException, RESTException, InternetUnavailableException {
		JsonElement answer = execute(apiClient.getDownloadUrl(trackId, sessionKey));
		// A null answer, a JSON array or primitive, or an object without 'url' all give null
		// instead of throwing.
		if (answer == null || !answer.isJsonObject() || !answer.getAsJsonObject().has("url")) {
			return null;
		}
		return answer.getAsJsonObject().get("url").getAsString();
	}

	/**
	 * The device's connection, as the system reports it.
	 */
	public static class ClientStatus {
		/**
		 * May be null when the system gives no connectivity service, which isConnected then
		 * reports as null.
		 */
		private final ConnectivityManager connectivityManager;
		/**
		 * A PublishSubject replays nothing, so a subscriber hears only changes made after it
		 * subscribes and must call isConnected for the current state.
		 */
		private final PublishSubject<ClientStatus> changes = PublishSubject.create();

		ClientStatus(Context context) {
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Each CONNECTIVITY_ACTION broadcast pushes this same ClientStatus object; subscribers
			// read the new state from it through isConnected.
			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context receiverContext, Intent intent) {
					changes.onNext(ClientStatus.this);
				}
			}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		/**
		 * Null when the system can't tell.
		 */
		public Boolean isConnected() {
			if (connectivityManager == null) {
				return null;
			}
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// No active network counts as not connected, giving false rather than null.
			return networkInfo != null && networkInfo.isConnected();
		}

		public boolean isInternetAvailable() {
			// Null (unknown) is treated as available: TRUE and null both give true, and only FALSE
			// gives false.
			return !Boolean.FALSE.equals(isConnected());
		}

		/**
		 * No setting limits downloads or streaming to some networks, so only a missing connection
		 * disallows them.
		 */
		public DownloadHelper.DownloadDisallowedReason getDisallowDownloadReason() {
			return isInternetAvailable() ? DownloadHelper.DownloadDisallowedReason.OK : DownloadHelper.DownloadDisallowedReason.NO_CONNECTION;
		}

		public DownloadHelper.DownloadDisallowedReason getDisallowVideoStreamingReason() {
			// Shares the download rule, so streaming and downloading are always allowed or
			// disallowed together.
			return getDisallowDownloadReason();
		}

		/**
		 * Emits this status each time the system reports a connection change.
		 */
		public Observable<ClientStatus> observeChanges() {
			return changes;
		}

		@Override
		public String toString() {
			// Queries the connectivity service at call time, so the text shows the current state,
			// not the state at the last change event.
			return "ClientStatus{connected=" + isConnected() + "}";
		}
	}
}
