/*
 * Hands encryption questions to the host's OnPremiseInterface: whether network encryption is on,
 * and decrypting a value. Any decryption failure becomes an IllegalArgumentException that keeps
 * the cause.
 */
package com.zoho.dre.encryption;

import com.zoho.dre.onpremise.util.connection.OnpremiseUtil;

public class RSAEncryptionUtil {

    public static boolean isDataEncryptionNeeded() {
        return OnpremiseUtil.getInstance().networkEncryptionNeeded();
    }

    public static String decrypt(String value) {
        try {
            return OnpremiseUtil.getInstance().sensitiveDataDecrypt(value);
        } catch (Exception ex) {
            throw new IllegalArgumentException("The value could not be decrypted", ex);
        }
    }
}
