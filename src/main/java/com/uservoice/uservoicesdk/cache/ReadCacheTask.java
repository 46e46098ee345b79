/*
 * Reads the cache entry for a key on a background thread and parses it as JSON. On the main thread
 * it then passes either the object or the read error to a listener, which must be set before the
 * task runs.
 */
package com.uservoice.uservoicesdk.cache;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class ReadCacheTask extends AsyncTask {
	private CacheListener listener;
	private Context context;
	private String key;
	// A read error is kept for onPostExecute, so the listener hears of it on the main thread.
	private Exception error;

	public ReadCacheTask(Context context, String key) {
		// Keeping the application context stops the task from holding a shorter-lived context
		// while it runs.
		this.context = context.getApplicationContext();
		this.key = key;
	}

	/**
	 * On either exception the error field is set and null is returned, which tells onPostExecute
	 * to report the error.
	 */
	private JSONObject readJson() {
		try {
			return new JSONObject(android.support.v4.app.d.b(context, key));
		} catch (IOException e) {
			e.printStackTrace();
			error = e;
		} catch (JSONException e) {
			e.printStackTrace();
			error = e;
		}
		return null;
	}

	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return readJson();
	}

	@Override
	protected final void onPostExecute(Object json) {
		JSONObject jsonObject = (JSONObject)json;
		// A cancelled task, or one with no listener, reports nothing, so cancelling a load drops a
		// late result.
		if (!isCancelled() && jsonObject != null && listener != null)
			listener.onSuccess(jsonObject);
		else if (!isCancelled() && error != null && listener != null)
			listener.onError(error);
	}
}
