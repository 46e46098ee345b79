/*
 * Checks that a folder's files match a signed manifest named checksum.cert. verify runs the full
 * chunked checksum and verifyQuick the sampled one; both reach one private method. That method
 * either forwards the check through FileProvider to the user owning the path, or decodes the
 * manifest with FileUtils.parse, checks its RSA signature against PUBLIC_KEY and compares each
 * listed file's existence, size and checksum.
 */
package com.teltario.verifylib;

import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.teltario.tools.util.FileUtils;
import com.teltario.tools.util.RsaKeyUtils;

import java.io.File;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecksumUtil {
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArNiL71AnkBUiScLQNvii/hTNOVxtlQWDX6DNOLz73WJWmmtkdUHuNpIiaDFyDe+jwE1CqaVxdz1qw/NM4GCgMitqJ4KqHW0lNTSDEHONKGVyOjHq85evIJe8bOCOse5RL4wYo75dSX0kTafOFaul4stljyxEzkKV2L0rehNzxVcj2Ju3GbxxzulxkItrzeZFEijVgq2pB+XLTG/MJ+wiCAfluKAK2MDpVoTtrvYk31Loh0/ulkmTpSuqnq+oWZKzcc25bbwKMHejoSZd2eDCRQ7kGSjhkw9r5CVJok4D0h0YBQ57/q1NGE8PvZUAVnoIxzMS3HExc8FwkwIqSw+RtwIDAQAB";
    private static final String TAG = "ChecksumUtil";
    private static final boolean DEBUG = false;

    public static boolean verify(Context context, String path) {
        return verify(context, path, path, true);
    }

    public static boolean verifyQuick(Context context, String path) {
        return verify(context, path, path, false);
    }

    private static boolean verify(Context context, String path, String file, boolean isFull) {
        int userId = FileProvider.getUserId(path);
        // A path under /storage/emulated/<n>/ for a user other than this process is checked by
        // that user's FileProvider through a content call, whose isPass flag is returned.
        if (userId != Process.myUserHandle().hashCode()) {
            var uri = HubUtil.assignUserToUri(FileProvider.getUri(context), userId);
            var bundle = new Bundle();
            bundle.putBoolean("isFull", isFull);
            var result = context.getContentResolver().call(uri, FileProvider.METHOD_VERIFY_CHECKSUM, path, bundle);
            return result.getBoolean("isPass");
        }
        try {
            File folder = new File(path);
            if (!folder.exists() || !folder.isDirectory()) {
                Log.w(TAG, "invalid path: " + path);
                return false;
            }
            // The manifest is read from the file argument, which both public entry points pass the
            // same value as path.
            File signFile = new File(file, "checksum.cert");
            if (!signFile.exists()) {
                Log.w(TAG, "checksum file not exists: " + signFile);
                return false;
            }
            JSONObject signRoot = new JSONObject(new String(FileUtils.parse(FileUtils.readFileToString(signFile))));
            JSONObject info = signRoot.getJSONObject("checksum_info");
            // The signature covers the bytes of checksum_info as re-serialized by
            // JSONObject.toString(), so the signed text must match that serialization exactly.
            if (RsaKeyUtils.verifySignature(info.toString().getBytes(),
                    Base64.getDecoder().decode(signRoot.getString("signature")),
                    RsaKeyUtils.loadPublicKeyFromString(PUBLIC_KEY))) {
                // path, length and the chosen checksum array are read in parallel by index; an
                // empty path array passes.
                JSONArray paths = info.getJSONArray("path");
                JSONArray sizes = info.getJSONArray("length");
                JSONArray checksums = info.getJSONArray(isFull ? "checksum_full" : "checksum_quick");
                for (int j = 0; j < paths.length(); ++j) {
                    // Backslash separators in manifest entries become '/' before resolving against
                    // the folder.
                    String filePath = paths.getString(j).replace("\\", "/");
                    File filePathFile = new File(folder, filePath);
                    if (!filePathFile.exists()) {
                        Log.w(TAG, "file not exist! " + filePath);
                        return false;
                    }
                    if (filePathFile.length() != sizes.getLong(j)) {
                        Log.w(TAG, "file size not match! " + filePath);
                        return false;
                    }
                    // Size is compared before the digest is computed, and the first failing file
                    // ends the check with false.
                    String fileChecksum = isFull ? FileUtils.computeChecksum(filePathFile) : FileUtils.computeQuickSha256(filePathFile);
                    if (!checksums.getString(j).equals(fileChecksum)) {
                        Log.w(TAG, "checksum not match! " + filePath);
                        return false;
                    }
                }
                return true;
            } else {
                Log.w(TAG, "verify signature failed");
                return false;
            }
        } catch (Exception e) {
            // JSON, decoding and I/O errors are logged and count as a failed check.
            Log.w(TAG, "verify error: " + e);
        }
        return false;
    }
}
