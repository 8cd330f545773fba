package unnamed;

import android.os.AsyncTask;

/**
 * A background task of the media provider; tasks run in parallel on the shared pool.
 */
public abstract class AsyncMediaTask extends AsyncTask<Object, Object, Object> {
	public final AsyncTask<Object, Object, Object> start(Object... params) {
		return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
