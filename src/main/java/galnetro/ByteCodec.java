package galnetro;

import java.io.ByteArrayOutputStream;

/**
 * Plain Base64, written out for platforms without java.util.Base64. No flag changes the output.
 */
public class ByteCodec {
    private static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] data, int flags) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < data.length; i += 3) {
            int group = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length)
                group |= (data[i + 1] & 0xFF) << 8;
            if (i + 2 < data.length)
                group |= data[i + 2] & 0xFF;
            // Each group of up to 3 bytes gives one character more than its bytes, then padding
            for (int j = 0; j < 4; j++)
                out.append(i + j - 1 < data.length ? alphabet.charAt((group >> (18 - 6 * j)) & 63) : '=');
        }
        return out.toString();
    }

    public static byte[] decode(String text, int flags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = alphabet.indexOf(text.charAt(i));
            if (value < 0)
                continue; // padding and line breaks
            bits = (bits << 6) | value;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write((bits >> count) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
