package galnetro;

/**
 * Base class for constants used when creating Cipher object.
 */
class BaseCipherConstants {
    /**
     * The algorithm part of the string built by CipherTransformation.
     */
    protected static final String algorithm = "AES";
}
