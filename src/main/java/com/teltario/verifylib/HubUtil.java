/*
 * Talks to the model hub app: launches its entry and request screens and queries its ModelProvider
 * for a model's user and path. getUserHandle asks the hub which Android user serves a model and
 * caches the answer per model name; getModelUri and the activity launchers use it when this
 * process runs outside user 0. assignUserToUri writes a user id into a URI authority as
 * "<userId>@authority" so content calls reach that user.
 */
package com.teltario.verifylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.util.ArrayMap;
import android.util.Log;

import java.util.Map;

public class HubUtil {
    private static final String TAG = "HubUtil";
    private static final Uri CONTENT_URI = Uri.parse("content://com.teltario.aimodels.hub.ModelProvider/models");
    /**
     * Per-model caches kept for the life of the process; entries are only added, so a changed user
     * assignment is not seen until restart.
     */
    private static final Map<String, Integer> USER_ID_MAP = new ArrayMap<>();
    private static final Map<String, Uri> URI_MAP = new ArrayMap<>();

    public static final String EXTRA_MODEL_PATH = "model_path_str";
    public static final String EXTRA_MODEL_NAME = "model_name_str";
    public static final String EXTRA_MODEL_KEY = "model_key_str";
    public static final String EXTRA_USER_ID = "user_id_int";
    public static final String EXTRA_CALLING_PACKAGE = "calling_package";
    public static final String EXTRA_HIGHLIGHT_MODEL = "highlight_model";
    public static final String EXTRA_NEED_KEY = "need_key_bool";
    public static final String ACTION_HUB_ENTRANCE = "com.teltario.aimodels.hub.Entrance";
    public static final String ACTION_REQUEST_MODEL = "com.teltario.aimodels.hub.ModelRequestActivity";
    public static final String METHOD_REQUEST_USER_ID = "requestUserId";
    public static final String METHOD_REQUEST_PATH = "requestPath";

    public static void startEntryActivity(Context context, String modelName) {
        try {
            Intent intent = new Intent(ACTION_HUB_ENTRANCE);
            intent.putExtra(EXTRA_CALLING_PACKAGE, context.getPackageName());
            intent.putExtra(EXTRA_HIGHLIGHT_MODEL, modelName);
            // A non-Activity context has no task to launch into, so FLAG_ACTIVITY_NEW_TASK is
            // needed.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // User 0 starts the hub directly; any other user launches it in the user the hub
            // reports for this model.
            if (Process.myUserHandle().hashCode() == 0) {
                context.startActivity(intent);
            } else {
                context.startActivityAsUser(intent, getUserHandle(context, modelName));
            }
        } catch (Exception e) {
            Log.w(TAG, "startEntryActivity error: ", e);
        }
    }

    public static void startRequestActivity(Activity activity, String modelName, int requestCode) {
        try {
            Intent intent = new Intent(ACTION_REQUEST_MODEL);
            intent.putExtra(EXTRA_MODEL_NAME, modelName);
            // The result comes back to the activity's onActivityResult with requestCode.
            if (Process.myUserHandle().hashCode() == 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResultAsUser(intent, requestCode, getUserHandle(activity, modelName));
            }
        } catch (Exception e) {
            Log.w(TAG, "startRequestActivity error: ", e);
        }
    }

    /**
     * Calls the model provider's requestPath method for the given model.
     *
     * @param modelName model name
     * @return the provider's result bundle, or null on error
     */
    public static Bundle requestModelPath(Context context, String modelName) {
        try {
            // The URI is cached per model and already carries the hub's user when this process is
            // not user 0.
            Uri uri = getModelUri(context, modelName);
            return context.getContentResolver().call(uri, METHOD_REQUEST_PATH, modelName, null);
        } catch (Exception e) {
            Log.w(TAG, "requestModelPath error: ", e);
        }
        return null;
    }

    public static UserHandle getUserHandle(Context context, String modelName) {
        Integer integer = USER_ID_MAP.get(modelName);
        if (integer != null) {
            return UserHandle.of(integer);
        }
        // A failing call propagates to the caller; a null result falls back to user 0, and that
        // value is cached too.
        Bundle result = context.getContentResolver().call(CONTENT_URI, METHOD_REQUEST_USER_ID, modelName, null);
        int userId = 0;
        if (result != null) {
            userId = result.getInt(EXTRA_USER_ID);
        }
        Log.i(TAG, "call requestUserId: userId = " + userId);
        USER_ID_MAP.put(modelName, userId);
        return UserHandle.of(userId);
    }

    public static Uri getModelUri(Context context, String modelName) {
        var uri = URI_MAP.get(modelName);
        if (uri != null) {
            return uri;
        }
        // The model name is URI-encoded as the last path segment, so names with '/' or spaces stay
        // one segment.
        uri = Uri.withAppendedPath(CONTENT_URI, Uri.encode(modelName));
        if (Process.myUserHandle().hashCode() != 0) {
            uri = assignUserToUri(uri, getUserHandle(context, modelName).hashCode());
        }
        URI_MAP.put(modelName, uri);
        return uri;
    }

    static Uri assignUserToUri(Uri baseUri, int userId) {
        if (baseUri == null) {
            return null;
        }
        String authority = baseUri.getAuthority();
        if (authority == null || !authority.contains("@")) {
            return baseUri.buildUpon().encodedAuthority(userId + "@" + baseUri.getEncodedAuthority()).build();
        }
        return baseUri.buildUpon().encodedAuthority(authority.replaceFirst(authority.substring(0, authority.indexOf("@")), "" + userId)).build();
    }
}
