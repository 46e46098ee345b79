/*
 * Forwards cache listener events to a RestTaskCallback and wraps a read failure in a RestResult.
 */
package com.uservoice.uservoicesdk.cache;

import com.uservoice.uservoicesdk.rest.RestResult;
import com.uservoice.uservoicesdk.rest.RestTaskCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class RestCallbackAdapter implements CacheListener {
	private RestTaskCallback callback;

	RestCallbackAdapter(RestTaskCallback callback) {
		this.callback = callback;
	}

	public final void onSuccess(JSONObject result) {
		try {
			// A JSONException thrown by the callback is only printed, so the callback does not
			// receive onError for it.
			callback.onComplete(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final void onError(Exception error) {
		callback.onError(new RestResult(error));
	}
}
