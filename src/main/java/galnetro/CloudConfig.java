package galnetro;

/**
 * This is static, so one sealed key is shared by the whole process.
 */
public class CloudConfig {
    /** The app key pair, sealed as loadAppKey opens it. */
    public static String appKey;
}
