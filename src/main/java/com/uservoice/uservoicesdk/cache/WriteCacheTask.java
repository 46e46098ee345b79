/*
 * Writes a JSON object's text to a file under the app cache directory, named directly by the key,
 * on a background thread.
 */
package com.uservoice.uservoicesdk.cache;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

final class WriteCacheTask extends AsyncTask {
	private Context context;
	private String key;
	private JSONObject json;

	public WriteCacheTask(Context context, String key, JSONObject json) {
		this.context = context.getApplicationContext();
		this.key = key;
		this.json = json;
	}

	private Void writeJson() {
		String s = json.toString();
		try {
			Context ctxt = context;
			// The key is used as the file name, so ReadCacheTask finds the entry by the same key;
			// FileWriter replaces any existing file with that name.
			FileWriter writer = new FileWriter(new File(ctxt.getApplicationContext().getCacheDir(), key));
			writer.write(s);
			writer.close();
		} catch (IOException e) {
			// The task has no listener, so a caller never learns that a write failed.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return writeJson();
	}

	@Override
	protected final void onPostExecute(Object result) {

	}
}
