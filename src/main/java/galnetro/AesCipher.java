/*
 * Encrypts and decrypts with javax.crypto, using the transformation string given to the
 * constructor and a key and IV held in fields. initialize must run before encrypt, decrypt or
 * encryptFile, since those read the stored key and iv. The key comes from a password and salt
 * through PBKDF2 with 65536 iterations and a 256-bit output, trying HMAC-SHA256 first and then
 * HMAC-SHA1. String results are Base64 text, or ByteCodec text with flag 0 when java.util.Base64
 * cannot be loaded. Each failure prints a message and returns null or false instead of throwing.
 */
package galnetro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private String transformation;
    private IvParameterSpec iv;
    private SecretKey key;
    private boolean useBase64 = true;

    public AesCipher(String transformation) {
        this.transformation = transformation;
        try {
            // Looks up the Base64 class by name at runtime; if loading fails, useBase64 stays
            // false and every string is encoded with ByteCodec.
            Class.forName("java.util.Base64");
        } catch (Exception e) {
            useBase64 = false;
        }
    }

    /**
     * deriveKey can return null if neither PBKDF2 variant is available, and the later calls then
     * fail inside their own try blocks.
     */
    public void initialize(byte[] ivBytes, String password, String salt) {
        this.iv = ivFromBytes(ivBytes);
        this.key = deriveKey(password, salt);
    }

    public boolean encryptFile(File input, File output) {
        return doEncryptFile(transformation, key, iv, input, output);
    }

    /**
     * Reads the input in 64-byte chunks; update can return null when too little has built up for a
     * full cipher block, and doFinal writes the padded last block. For example, a 100-byte file
     * under AES/CBC/PKCS5Padding gives 112 bytes.
     */
    public boolean doEncryptFile(String transformation, SecretKey key, IvParameterSpec iv, File input, File output) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            try (FileInputStream fis = new FileInputStream(input); FileOutputStream fos = new FileOutputStream(output)) {
                byte[] in = new byte[64];
                int read;
                while ((read = fis.read(in)) != -1) {
                    byte[] encrypted = cipher.update(in, 0, read);
                    if (encrypted != null)
                        fos.write(encrypted);
                }
                byte[] encrypted = cipher.doFinal();
                if (encrypted != null)
                    fos.write(encrypted);
            }
            // Reached only after try-with-resources has closed both streams; an error while
            // opening, reading or writing returns false.
            return true;
        } catch (Exception e) {
            System.out.println("encryptFile failure : " + e.getMessage());
        }
        return false;
    }

    public String decrypt(String input) {
        return decryptWith(transformation, input, key, iv);
    }

    public String decryptWith(String transformation, String input, SecretKey key, IvParameterSpec iv) {
        if (input == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            if (useBase64) {
                byte[] plainTextBytes = cipher.doFinal(Base64.getDecoder().decode(input));
                // The bytes become a String in the platform default charset, matching
                // input.getBytes() in encryptWith, so a round trip on one platform gives back the
                // same text.
                return new String(plainTextBytes);
            } else {
                byte[] plainTextBytes = cipher.doFinal(ByteCodec.decode(input, 0));
                return new String(plainTextBytes);
            }
        } catch (Exception e) {
            System.out.println("decrypt failure : " + e.getMessage());
        }
        return null;
    }

    public String encrypt(String input) {
        return encryptWith(transformation, input, key, iv);
    }

    /**
     * Returns null for null input. Example: "hello" is 5 bytes, pads to one 16-byte block, and
     * becomes 24 Base64 characters.
     */
    public String encryptWith(String transformation, String input, SecretKey key, IvParameterSpec iv) {
        if (input == null) {
            System.out.println("encrypt but input null");
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] cipherText = cipher.doFinal(input.getBytes());
            if (useBase64) {
                return Base64.getEncoder().encodeToString(cipherText);
            } else {
                return ByteCodec.encode(cipherText, 0);
            }
        } catch (Exception e) {
            System.out.println("encrypt failure : " + e.getMessage());
        }
        return null;
    }

    public IvParameterSpec generateIv() {
        // 16 bytes matches the AES block size that CBC needs for its IV.
        byte[] iv = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    public IvParameterSpec ivFromBytes(byte[] ivBytes) {
        return new IvParameterSpec(ivBytes);
    }

    public SecretKey generateKey(int keyBitSize) throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // AES takes 128, 192 or 256 here; other sizes make KeyGenerator.init throw.
        keyGenerator.init(keyBitSize);
        return keyGenerator.generateKey();
    }

    public SecretKey deriveKey(String password, String salt) {
        // If the SHA-256 variant fails, deriveKeyWith returns null and the SHA-1 variant is tried;
        // both failing gives null.
        SecretKey desiredKey = deriveKeyWith(password, salt, "PBKDF2WithHmacSHA256");
        if (desiredKey == null) {
            desiredKey = deriveKeyWith(password, salt, "PBKDF2WithHmacSHA1");
        }
        return desiredKey;
    }

    private SecretKey deriveKeyWith(String password, String salt, String algorithm) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
            // The salt's bytes come from the platform default charset, so the same text must
            // produce the same bytes on both sides.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 65536, 256);
            SecretKey tmp = factory.generateSecret(spec);
            // The raw derived bytes are wrapped again with the algorithm name "AES" so the key
            // matches the AES cipher.
            return new SecretKeySpec(tmp.getEncoded(), "AES");
        } catch (Exception e) {
            System.out.println("getKeyFromPassword failure : " + e.getMessage());
        }
        return null;
    }
}
