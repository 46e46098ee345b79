/*
 * Callback through which a cache read delivers parsed JSON or the exception that stopped it.
 */
package com.uservoice.uservoicesdk.cache;

import org.json.JSONObject;

public interface CacheListener {
	void onSuccess(JSONObject response);

	void onError(Exception error);
}
