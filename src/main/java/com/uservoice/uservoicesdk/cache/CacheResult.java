/*
 * Holds either cached data with its metadata or a Volley error, and offers static entry points
 * that read or write JSON cache entries on background tasks. The load method wires a ReadCacheTask
 * to a RestCallbackAdapter so the given RestTaskCallback hears the outcome. The store method hands
 * the JSON to a WriteCacheTask and reports nothing back.
 */
package com.uservoice.uservoicesdk.cache;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.uservoice.uservoicesdk.model.BaseModel;
import com.uservoice.uservoicesdk.rest.RestTaskCallback;

import org.json.JSONObject;

public class CacheResult {
	public boolean cached = false;
	public final Object result;

	public final android.support.v4.os.d metadata;
	public final VolleyError error;

	// A CacheResult holds either the data or an error.
	// success looks like this:
	// result = data
	// metadata = metadata
	// error = null
	//
	// failure looks like this:
	// result = null
	// metadata = null
	// error = volley error
	private CacheResult(Object result, android.support.v4.os.d metadata) {
		this.result = result;
		this.metadata = metadata;
		this.error = null;
	}

	private CacheResult(VolleyError error) {
		this.result = null;
		this.metadata = null;
		this.error = error;
	}

	/**
	 * Success depends only on error being null, so a success built with null data still counts as
	 * a success.
	 */
	public boolean isSuccess() {
		return error == null;
	}

	public static CacheResult success(Object data, android.support.v4.os.d metadata) {
		return new CacheResult(data, metadata);
	}

	public static CacheResult failure(VolleyError error) {
		return new CacheResult(error);
	}

	public static void store(Context context, String key, final JSONObject json) {
		// With a null context the write is skipped silently.
		if (context != null)
			new WriteCacheTask(context, key, json).execute();
	}

	/**
	 * The task is returned so the caller can cancel it; a cancelled ReadCacheTask calls no
	 * listener. A null context returns null, and the callback is never invoked.
	 */
	public static AsyncTask load(Context context, String key, RestTaskCallback callback) {
		if (context != null) {
			ReadCacheTask task = new ReadCacheTask(context, key);
			task.setListener(new RestCallbackAdapter(callback));
			task.executeOnExecutor(BaseModel.EXECUTOR);
			return task;
		} else {
			return null;
		}
	}
}
