/*
 * Both methods re-derive the same key on every call because the passphrase and salt are fixed, so
 * any value encrypt returns can be decrypted on any later run. Only the IV differs between calls,
 * so encrypting the same password twice gives different strings.
 */
package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the web user's password for the SOAP calls and for the remembered credentials.
 * AES/CBC with a key derived from a passphrase; the random IV is sent in front of the cipher
 * text and the whole is Base64 encoded. decrypt(null) returns null.
 */
public class PasswordCipher {
    private static final char[] PASSPHRASE = "LinenAssistant".toCharArray();
    private static final byte[] SALT = {0x4c, 0x41, 0x2d, 0x53, 0x61, 0x6c, 0x74, 0x31};
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * 1000 PBKDF2 iterations give a 128-bit AES key.
     */
    private static SecretKeySpec key() throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(PASSPHRASE, SALT, 1000, 128);
        byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(encoded, "AES");
    }

    public static String encrypt(String plain) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A null password is returned as null, without encryption.
        if (plain == null) {
            return null;
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(plain.getBytes("UTF-8"));
        // The result is the IV followed by the cipher text. For "abc", 16 IV bytes plus one
        // 16-byte padded block make 32 bytes, which NO_WRAP Base64 turns into 44 characters with
        // no line breaks.
        byte[] result = Arrays.copyOf(iv, iv.length + data.length);
        System.arraycopy(data, 0, result, iv.length, data.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (encrypted == null) {
            return null;
        }
        // The first 16 decoded bytes are taken as the IV and the rest as cipher text, so only the
        // layout encrypt writes can be read back.
        byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, 16));
        // Decodes the plain bytes as UTF-8, the charset encrypt used.
        return new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8");
    }
}
