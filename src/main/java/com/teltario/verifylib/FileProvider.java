/*
 * Content provider that lets processes in different Android users reach this app's files. A caller
 * builds the provider URI with getUri, tags it with the target user via HubUtil.assignUserToUri
 * and invokes call; the provider then runs checksum verification or builds an androidx
 * FileProvider URI for a path, returning the result in a Bundle.
 */
package com.teltario.verifylib;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public class FileProvider extends androidx.core.content.FileProvider {
    private static final String TAG = "LibFileProvider";
    public static final String METHOD_GET_FILE_URI = "getFileUri";
    public static final String METHOD_VERIFY_CHECKSUM = "verifyChecksum";
    private static final String AUTHORITY_SUFFIX = ".verifylib.fileprovider";
    private static Uri URI;

    @Override
    public Bundle call(String method, @Nullable String arg, @Nullable Bundle extras) {
        if (METHOD_VERIFY_CHECKSUM.equals(method)) {
            // extras is required for this method because isFull is read from it.
            return callVerifyChecksum(arg, extras.getBoolean("isFull"));
        } else if (METHOD_GET_FILE_URI.equals(method)) {
            return callGetFileUri(arg);
        }
        return null;
    }

    public static Uri getUriForFile(Context context, @NonNull File file) {
        try {
            int userId = getUserId(file.getAbsolutePath());
            Uri uri = HubUtil.assignUserToUri(getUri(context), userId);
            Bundle result = context.getContentResolver().call(uri, METHOD_GET_FILE_URI, file.getAbsolutePath(), null);
            return Uri.parse(result.getString("fileUri"));
        } catch (Exception e) {
            Log.w(TAG, "getUriForFile error: ", e);
        }
        return null;
    }

    public static Uri getUri(Context context) {
        // Cached in a static field on first use, so the authority comes from the first context's
        // package name for the life of the process.
        if (URI == null) {
            URI = Uri.parse("content://" + getAuthority(context));
        }
        return URI;
    }

    /**
     * "/storage/emulated/10/a.bin" splits into storage, emulated, 10, a.bin and returns 10; other
     * paths or a non-numeric segment give 0.
     */
    public static int getUserId(String path) {
        try {
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (path.startsWith("storage/emulated/")) {
                String[] res = path.split("/");
                if (res.length > 2) {
                    return Integer.parseInt(res[2]);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, path + " getUserId error: " + e);
        }
        return 0;
    }

    private Bundle callVerifyChecksum(String path, boolean isFull) {
        boolean isPass = isFull ? ChecksumUtil.verify(getContext(), path) : ChecksumUtil.verifyQuick(getContext(), path);
        var bundle = new Bundle();
        bundle.putBoolean("isPass", isPass);
        return bundle;
    }

    private Bundle callGetFileUri(String path) {
        Log.d(TAG, "call getFileUri: " + path);
        var context = getContext();
        // Uses androidx's three-argument getUriForFile with this package's authority, then tags it
        // with this process's user so a caller in another user resolves it here.
        Uri fileUri = getUriForFile(context, getAuthority(context), new File(path));
        Uri callerUri = HubUtil.assignUserToUri(fileUri, Process.myUserHandle().hashCode());
        var bundle = new Bundle();
        bundle.putString("fileUri", callerUri.toString());
        return bundle;
    }

    private static String getAuthority(Context context) {
        return context.getPackageName() + AUTHORITY_SUFFIX;
    }
}
