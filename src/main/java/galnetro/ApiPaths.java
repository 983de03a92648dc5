package galnetro;

/**
 * Addresses of the cloud and its token service. The system properties galnetro.endpointUrl
 * and galnetro.secureTokenUrl point them elsewhere.
 */
public class ApiPaths {
    public static final String endpointUrl = System.getProperty("galnetro.endpointUrl", "https://cloud.example/api/v1/");
    public static final String secureTokenUrl = System.getProperty("galnetro.secureTokenUrl", "https://securetoken.googleapis.com/v1/token?key=%s");
    public static final String tokenCustomPath = endpointUrl + "authen/token/custom?key=default";
    public static final String forgotPasswordPath = endpointUrl + "authen/password/forgot?key=default";
    public static final String resetPasswordPath = endpointUrl + "authen/password/reset?key=default";
    public static final String cloudConfigPath = endpointUrl + "cloudconfig/get?key=default";
}
