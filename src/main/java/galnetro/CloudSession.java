package galnetro;

/**
 * Creates the auth handler and the API handler; each registers itself as the shared instance.
 */
public class CloudSession {
    public CloudSession(String key, String secret) {
        new GalneTro(new CloudAuthHandler(key, secret));
    }
}
