/*
 * Checks the parts that need no network: that a sealed app key opens only for the app name and
 * version it was sealed with, that AesCipher round-trips text and files, and that ByteUtil and
 * ByteCodec give the expected bytes. The cipher helper and seal build every AesCipher the same
 * way, from an IV, a password and a salt, so each test can seal with one instance and open with
 * another. Tests share no state beyond the two constants, which IoTCloudTest also uses to seal and
 * open its key pair.
 */
package galnetro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rogo.iot.module.cloudapi.IoTCloud;

/** What needs no cloud: the app key, AesCipher, ByteUtil and ByteCodec. */
public class OfflineTest {
    public static final String APP_NAME = "IoTDemo";
    public static final String VERSION = "1.0";

    /**
     * A new instance on every call, so decrypting in a test runs on a cipher that shares nothing
     * with the one that encrypted and can only open the text if the same IV, password and salt
     * were given.
     */
    private static AesCipher cipher(byte[] iv, String password, String salt) {
        AesCipher cipher = new AesCipher(CipherTransformation.transformation());
        cipher.initialize(iv, password, salt);
        return cipher;
    }

    /** The pair "key:secret" sealed for APP_NAME and VERSION, as an app ships it. */
    public static String seal(String pair) {
        // The IV interleaves the app name and version bytes, the password is the app name and the
        // salt the version; loadAppKey(APP_NAME, VERSION) opens this result, as the first test
        // shows.
        return cipher(ByteUtil.interleave(APP_NAME.getBytes(), VERSION.getBytes()), APP_NAME, VERSION).encrypt(pair);
    }

    @Test
    void loadAppKeyOpensThePairOnlyForItsApp() {
        // The one-argument form only takes the sealed pair; nothing is opened until loadAppKey is
        // called.
        new IoTCloud(seal("key:secret"));
        CloudAuthHandler auth = (CloudAuthHandler) IoTCloud.getAuthHandler();
        // Another app name cannot open the pair, and the failed attempt leaves no key behind.
        assertFalse(auth.loadAppKey("OtherApp", VERSION));
        assertNull(auth.getAppKey());
        assertTrue(auth.loadAppKey(APP_NAME, VERSION));
        // The opened text is split at the colon into key and secret.
        assertEquals("key", auth.getAppKey());
        assertEquals("secret", auth.getAppKeySecret());
    }

    @Test
    void aesTextRoundTripAndWrongPassword() {
        // interleave fills out a 16-byte array, the size of an AES block, as byteTransforms shows
        // for other input.
        byte[] iv = ByteUtil.interleave("iv".getBytes(), "2".getBytes());
        String sealed = cipher(iv, "password", "salt").encrypt("hello robot");
        assertNotEquals("hello robot", sealed);
        assertEquals("hello robot", cipher(iv, "password", "salt").decrypt(sealed));
        // Only asserts the result differs: the assertion passes whether a wrong password gives
        // other text or null.
        assertNotEquals("hello robot", cipher(iv, "wrong", "salt").decrypt(sealed));
    }

    @Test
    void encryptFileWritesWhatEncryptGives(@TempDir File dir) throws Exception {
        // 9 × 16 = 144 bytes, read as 64, 64 and 16.
        String text = "sensor log line\n".repeat(9); // more than one 64-byte read
        File input = new File(dir, "plain.txt");
        File output = new File(dir, "sealed.bin");
        Files.writeString(input.toPath(), text);
        AesCipher cipher = cipher(ByteUtil.interleave("iv".getBytes(), "2".getBytes()), "password", "salt");
        assertTrue(cipher.encryptFile(input, output));
        // encryptFile writes raw bytes, so their Base64 must equal what encrypt returns for the
        // same text at once: reading in chunks may not change the output.
        String sealed = Base64.getEncoder().encodeToString(Files.readAllBytes(output.toPath()));
        assertEquals(cipher.encrypt(text), sealed);
        assertEquals(text, cipher.decrypt(sealed));
        // A cipher that was never initialized has no key, and encryptFile reports false rather
        // than throwing.
        assertFalse(new AesCipher(CipherTransformation.transformation()).encryptFile(input, output)); // no key
    }

    @Test
    void hexConversion() {
        // Upper-case digits are accepted on input, but bytesToHex writes lower case.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0x10}, ByteUtil.hexToBytes("0aFF10"));
        assertEquals("0aff10", ByteUtil.bytesToHex(new byte[] {0x0a, (byte) 0xff, 0x10}));
        // An odd length or a non-hex digit gives null, not an exception.
        assertNull(ByteUtil.hexToBytes("0af"));
        assertNull(ByteUtil.hexToBytes("zz"));
        assertEquals("", ByteUtil.bytesToHex(null));
    }

    @Test
    void byteTransforms() {
        // checksum 0x10; bits inverted to F0 FE, less the checksum
        assertArrayEquals(new byte[] {(byte) 0xe0, (byte) 0xee}, ByteUtil.invertBits(new byte[] {0x0f, 0x01}));
        // checksum 6, length 3
        assertArrayEquals(new byte[] {-2, -1, 0}, ByteUtil.shiftAndOffset(new byte[] {1, 2, 3}));
        // each byte plus the other's checksum (3); past the end, the index plus it
        byte[] expected = new byte[16];
        for (int i = 0; i < 16; i++)
            expected[i] = (byte) (i + 3);
        // The bytes alternate a[0], b[0], a[1]: 1+3=4, 3+3=6, 2+3=5; both checksums are 3 here, so
        // this input cannot tell which is added to which.
        expected[0] = 4;
        expected[1] = 6;
        expected[2] = 5;
        assertArrayEquals(expected, ByteUtil.interleave(new byte[] {1, 2}, new byte[] {3}));
    }

    @Test
    void byteCodecIsBase64() {
        byte[] bytes = {(byte) 0xfb, (byte) 0xff, 0x00, 0x41, (byte) 0x80};
        // Lengths 0 to 5 give every remainder mod 3, so the cases of no padding, two '=' and one
        // '=' all occur, and length 0 gives the empty string both ways.
        for (int length = 0; length <= bytes.length; length++) {
            byte[] data = java.util.Arrays.copyOf(bytes, length);
            String text = Base64.getEncoder().encodeToString(data);
            assertEquals(text, ByteCodec.encode(data, 0));
            assertArrayEquals(data, ByteCodec.decode(text, 0));
        }
    }
}
