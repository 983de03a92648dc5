/*
 * Declares the authentication operations that a concrete subclass implements: token handling,
 * sign-in, sign-up and account actions, and syncing user and app info. A static field holds one
 * shared handler. Each new subclass sets it in its constructor, and setInstance can overwrite it
 * later. Most operations are asynchronous and report through a callback interface. The getters
 * return cached state directly.
 */
package rogo.iot.module.cloudapi.auth;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTUserInfo;

/**
 * Authorization functions that needed for cloud communication. <br>
 *
 */
public abstract class IoTAuthHandler {
    /**
     * The shared handler that IoTCloud copies. Changes made here after IoTCloud is constructed do
     * not reach IoTCloud's own copy.
     */
    private static IoTAuthHandler inst;

    public static IoTAuthHandler instance() {
        return inst;
    }

    public IoTAuthHandler() {
        inst = this;
    }

    /**
     * Overrides the instance set by construction. Passing null leaves instance() returning null.
     */
    public static void setInstance(IoTAuthHandler auth) {
        inst = auth;
    }

    public abstract void syncBaseInfo(final SuccessStatus ss);

    /**
     * Takes already-issued credentials and user data as plain strings, and reports through the
     * SuccessStatus callback.
     */
    public abstract void importAuthData(final String userId, final String accessToken, final String refreshToken, final String partnerId, final String authApiKey, final String tokenExpireTime, final String userPrivateValues, final SuccessStatus cb);

    public abstract boolean loadAppKey(final String appName, final String version);

    public abstract void initIfNeeded();

    /**
     * Delivers the API key and access token to GetTokenCallback.onAccessToken, or reports an error
     * code and message to onGetTokenFailure.
     */
    public abstract void getAccessToken(final String userId, final GetTokenCallback cb);

    public abstract void refreshToken(final String userId, final SuccessStatus ss);

    /**
     * The synchronous getters below return the handler's current state without a callback.
     */
    public abstract boolean isAuthenticated();

    public abstract String getAuthApiKey();

    public abstract String getUserId();

    public abstract String getPartnerId();

    public abstract IoTUserInfo getUserInfo();

    public abstract void syncUserInfo(final SuccessStatus cb);

    public abstract void syncAppInfo(final SuccessStatus cb);

    /**
     * Exchanges a login token for a token, which is passed to
     * GetTokenFromLoginTokenCallback.onToken.
     */
    public abstract void getAccessTokenByLoginToken(final String loginToken, final GetTokenFromLoginTokenCallback cb);

    /**
     * One overload signs in by user id alone. The other takes the full set of credential fields.
     */
    public abstract void signIn(final String userId, final AuthRequestCallback cb);

    public abstract void signIn(final String username, final String email, final String phone,
                                final String password, final AuthRequestCallback cb);

    public abstract void signUp(final String username, final String email, final String phone, final String password, final AuthRequestCallback cb);

    public abstract void forgot(final String email, final AuthRequestCallback cb);

    public abstract void updatePasswordOrVerifyAccount(final String verificationCode, final String newPassword, final AuthRequestCallback cb);

    public abstract void signOut(final AuthRequestCallback cb);

    public abstract void disableAccount(final AuthRequestCallback cb);

    /**
     * The caller supplies the class that the stored info is returned as.
     */
    public abstract <T> T getAppInfo(final Class<T> klass);

    public abstract <T> T getUserExtraInfo(final Class<T> klass);

    public abstract <T> void removeUserExtraData(String key, Class<T> klass, RequestCallback<T> cb);
}
