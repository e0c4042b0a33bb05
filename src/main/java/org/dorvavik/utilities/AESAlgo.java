/*
 * AES decryption of the texts the program receives encrypted: Base64 of the AES/ECB/PKCS5Padding
 * cipher text.
 */
package org.dorvavik.utilities;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AESAlgo {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AESAlgo() {
    }

    /**
     * @return the AES key made of length bytes of keyData from offset on (16, 24 or 32)
     */
    public static Key generateKey(byte[] keyData, int offset, int length) {
        return new SecretKeySpec(keyData, offset, length, ALGORITHM);
    }

    public static String decrypt(String encryptedBase64, Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedBase64)), StandardCharsets.UTF_8);
    }
}
