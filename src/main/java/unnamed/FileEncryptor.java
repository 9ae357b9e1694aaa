/*
 * Reads the source in 8 KB chunks through a CipherOutputStream, so the whole file is never held in
 * memory. The key is derived anew, with a fresh salt, on each call.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes an encrypted copy of a file: AES/CBC with a key derived from the password (PBKDF2). The
 * copy starts with the 16-byte salt and the 16-byte IV, followed by the cipher text.
 */
public class FileEncryptor {

    public static void encryptFile(String sourcePath, String destinationPath, String password, String logTag)
            throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(salt);
        random.nextBytes(iv);
        // Uses 10000 PBKDF2 iterations for a 256-bit key. Because the salt is random per call, the
        // same password gives a different key each time, so a reader must take the salt from the
        // file's first 16 bytes.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

        try (InputStream in = new FileInputStream(sourcePath);
             OutputStream file = new FileOutputStream(destinationPath)) {
            file.write(salt);
            file.write(iv);
            // Closing this inner stream writes the final padded block. With PKCS5 padding, a
            // 100-byte source gives 112 cipher bytes and a 144-byte file, and an empty source
            // still yields one 16-byte block.
            try (OutputStream out = new CipherOutputStream(file, cipher)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
        AppLog.logDebug(logTag, "Encrypted " + sourcePath + " to " + destinationPath);
    }
}
