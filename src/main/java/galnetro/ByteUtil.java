package galnetro;

/**
 * Byte-mixing helpers. All byte arithmetic wraps modulo 256.
 */
public class ByteUtil {

    static final char oneBit = '1';

    // Interleaves two byte arrays, each offset by the other's checksum
    public static byte[] interleave(byte[] data, byte[] encryptedRandom) {
        // Output is always 16 bytes: even slots take data, odd slots take encryptedRandom, and
        // only the first 8 of each are used. Empty slots get index plus checksum, e.g. slot 14
        // gets (byte)(14 + sum2).
        byte[] temp = new byte[16]; // Interleave 2 byte arrays into the temp byte array
        byte sum1 = checksum(data);
        byte sum2 = checksum(encryptedRandom);
        int e = 0;
        for (int i = 0; i < temp.length; i++) {
            if (e < data.length)
                temp[i] = (byte) (data[e] + sum2);
            else {
                temp[i] = (byte) (toByte(i) + sum2);
            }
            // The second increment makes each pass fill one pair of slots.
            i++;
            if (e < encryptedRandom.length)
                temp[i] = (byte) (encryptedRandom[e] + sum1);
            else {
                temp[i] = (byte) (toByte(i) + sum1);
            }
            e++;
        }
        return temp;
    }

    // Subtracts the checksum from each byte and adds the array length
    public static byte[] shiftAndOffset(byte[] temp) {
        int range = temp.length;
        byte length = toByte(temp.length);
        // Each output is byte - sum + length. Example: length 16, sum 20, byte 5 gives 1.
        byte sum = checksum(temp);
        byte[] temp1 = new byte[temp.length];
        for (int i = 0; i < range; i++) {
            byte subtraction = toByte(temp[i] - sum);
            temp1[i] = toByte(subtraction + length);
        }
        return temp1;
    }

    // Inverts the bits of each byte, then subtracts the original checksum
    public static byte[]invertBits(byte[] temps) {
        // The sum is taken before inverting. Example: 0x0F inverts to 0xF0, and with sum 1 becomes
        // 0xEF.
        byte sum = checksum(temps);
        String binaryString = bytesToBinary(temps);
        String result = "";
        // Inverts the bits
        for (int i = 0; i < binaryString.length(); i++) {
            if (binaryString.charAt(i) == oneBit) {
                result += "0";
            } else {
                result += "1";
            }
        }
        byte[] temp = binaryStringToBytes(result);
        for (int i = 0; i < temp.length; i++) {
            temp[i] = (byte) (temp[i] - sum);
        }
        return temp;
    }

    // Splits the binary string into 8-bit strings
    private static String[] splitIntoBytes(String binaryString) {
        // \G splits after every 8 characters. A shorter tail stays as its own piece.
        return binaryString.split("(?<=\\G.{8})");
    }

    // Converts binary string into byte array
    private static byte[] binaryStringToBytes(String binaryString) {
        String[] binaryArray = splitIntoBytes(binaryString);
        String hexString = "";
        for (String binaryByte : binaryArray) {
            hexString += binaryByteToHex(binaryByte);
        }
        return hexToBytes(hexString);
    }

    // Converts a binary byte (base-2) to a hex (base-16) byte String
    private static String binaryByteToHex(String binaryByte) {
        int j = binaryByte.length() - 1, num10 = 0;
        for (int i = 0; i < binaryByte.length(); i++) {
            num10 += Integer.parseInt(binaryByte.charAt(i) + "") * Math.pow(2, j);
            j--;
        }
        String hexString = intToHex(num10);
        // intToHex returns "" for 0, so padding to two digits keeps the hex length even for
        // hexToBytes.
        if (hexString.length() == 0) // Cannot allow the hex size to be 0
            hexString = "00";
        else if (hexString.length() == 1)
            hexString = "0" + hexString;
        return hexString;
    }
    // Converts an int to a hex (base-16) String
    private static String intToHex(int num10) {
        String ret = "";
        while (num10 != 0) {
            ret = hexDigit(num10 % 16) + ret;
            num10 /= 16;
        }
        return ret;
    }

    // Resolves base-10 literal to base-16 digit
    private static char hexDigit(int num16) {
        if (num16 <= 9 && num16 >= 0)
            return (char) (num16 + '0');
        else
            return (char) (num16 - 10 + 'A');
    }

    // Parses a hex (base-16) String to a byte array
    public static byte[] hexToBytes(String seq) {
        // Returns null rather than throwing for null input, odd length or a non-hex character.
        try {
            if (seq == null)
                return null;
            if ((seq.length() % 2) == 1)
                throw new IllegalArgumentException("Invalid hexadecimal String supplied.");
            byte[] bytes = new byte[seq.length() / 2];
            for (int i = 0; i < seq.length(); i += 2) {
                bytes[i / 2] = hexPairToByte(seq.substring(i, (i + 2)));
            }
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    // Converts hex char pair to one byte
    private static byte combineHexChars(char a, char b) {
        int z = (hexCharValue(a) << 4) + hexCharValue(b);
        return (byte) z;
    }

    // Splits the hex byte pair
    private static byte hexPairToByte(String hexPair) {
        return (byte) ((hexCharValue(hexPair.charAt(0)) << 4) + hexCharValue(hexPair.charAt(1)));
    }

    // Gets the byte value of the hex character
    private static int hexCharValue(char hexChar) {
        int ret = Character.digit(hexChar, 16);
        if (ret == -1)
            throw new IllegalArgumentException("Invalid Hexadecimal Character: "+ hexChar);
        return ret;
    }

    // Provides a checksum of the byte array
    private static byte checksum(byte[] array) {
        // Reads array[0], so an empty array throws. Example: {100, 100, 100} sums to 300, which
        // wraps to 44.
        byte sum = array[0];
        for (int i = 1; i < array.length; i++) {
            sum += array[i];
        }
        return sum;
    }
    // Truncates an int to a byte
    private synchronized static byte toByte(int value) {
        // Keeps the low 8 bits, so 300 becomes 44.
        value = ((byte) value) & 0xFF;
        return (byte) value;
    }

    // Converts byte array to binary string
    private static String bytesToBinary(byte[] texts) {
        String result = "";
        for (byte b : texts)
            result += byteToBinary8(b);
        return result;
    }

    // Converts a byte to an 8-character binary string
    private static String byteToBinary8(byte num10) {
        String b = Integer.toBinaryString(num10 & 0xFF);
        // Left-pads to 8 digits, e.g. 5 becomes "00000101".
        return String.format("%8s", b).replace(' ', '0');
    }

    // Converts a byte array to a hex (base-16) String
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return "";
        String returnString = "";
        for (byte b : bytes)
            returnString += String.format("%02x", b); // 1 byte = 2 base-16 digits
        return returnString;
    }
}
