/*
 * Loads an RSA public key from Base64 X.509 text and checks SHA256withRSA signatures with it; each
 * method logs any exception and returns null or false instead of throwing, so callers only get a
 * key or a boolean verdict.
 */
package com.teltario.tools.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class RsaKeyUtils {
    private static final String TAG = "RsaKeyUtils";

    public static PublicKey loadPublicKeyFromString(String publicKeyString) {
        try {
            // Expects the Base64 of a DER-encoded X.509 SubjectPublicKeyInfo, not PEM text with
            // header lines.
            byte[] keyBytes = Base64.getDecoder().decode(publicKeyString);
            var keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean verifySignature(byte[] data, byte[] signatureBytes, PublicKey publicKey) {
        try {
            var signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(data);
            return signature.verify(signatureBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
