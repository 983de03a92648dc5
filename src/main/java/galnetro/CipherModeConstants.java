package galnetro;

/**
 * Base class for constants used when creating Cipher object.
 */
class CipherModeConstants extends BaseCipherConstants {
    /**
     * The mode part of the transformation. CBC needs a 16-byte IV at init.
     */
    protected static final String mode = "CBC";
}
