/*
 * Builds the transformation string "AES/CBC/PKCS5Padding" from constants inherited from its parent
 * classes.
 */
package galnetro;

public class CipherTransformation extends CipherModeConstants {
    private static final String paddingName = "PKCS5Padding";
    public static String transformation() {
        return algorithm + "/" + mode + "/" + paddingName;
    }
}
