/*
 * Keeps the app key pair and the signed-in user's session in fields: user id, id and refresh
 * tokens, expiry, raw user and app info. It implements the auth operations against the cloud.
 * Sign-in, verify and refresh answers are parsed as TokenResponse and go through storeToken, which
 * sets the id, both tokens and the expiry together. getAccessToken hands out the stored token
 * while it is unexpired and refreshes it otherwise. Requests go through IoTApiHandler.instance(),
 * mostly queued with callHttpRequest, some via callApi. Fields are always updated before the
 * caller's callback runs. signOut clears only the local session.
 */
package galnetro;

import com.google.gson.Gson;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.api.IoTApiHandler;
import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.cloudapi.http.IoTApiRequest;
import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTUserInfo;

/**
 * Holds the app key pair and the session of the signed-in user, and runs the auth requests
 * through the shared IoTApiHandler.
 */
public class CloudAuthHandler extends IoTAuthHandler {
    private final String LOG_TAG = "IoTAuth";
    /**
     * One Gson instance parses every token, user and info body, and also serves the typed getters.
     */
    private final Gson gson = new Gson();

    private String appKey;
    private String appKeySecret;
    private String userId;
    private String accessToken;
    private String refreshToken;
    /**
     * Epoch milliseconds after which getAccessToken refreshes instead of returning the stored
     * token; it is 0 after sign-out.
     */
    private long expireTime;
    private String partnerId;
    private String authApiKey;
    private IoTUserInfo userInfo;
    /**
     * Raw JSON body of the last user info answer, parsed on demand by getUserExtraInfo.
     */
    private String userExtraInfo;
    private String appInfo;

    /** The token service's answer, under its own field names; expires_in is in seconds. */
    public static class TokenResponse {
        public String id_token;
        public String refresh_token;
        public long expires_in;
        public String user_id;
    }

    public CloudAuthHandler(String appKey, String appKeySecret) {
        this.appKey = appKey;
        this.appKeySecret = appKeySecret;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppKeySecret() {
        return appKeySecret;
    }

    public String getCurrentAccessToken() {
        return accessToken;
    }

    private void storeToken(TokenResponse response) {
        userId = response.user_id;
        accessToken = response.id_token;
        refreshToken = response.refresh_token;
        // expires_in is in seconds, so 3600 sets expiry to now plus 3,600,000 ms. A missing field
        // leaves Gson's 0, which makes the token count as expired at once.
        expireTime = System.currentTimeMillis() + response.expires_in * 1000;
    }

    private Consumer<String> storeTokenThen(AuthRequestCallback cb) {
        return body -> {
            storeToken(gson.fromJson(body, TokenResponse.class));
            cb.onSuccess();
        };
    }

    // Posts the body to the cloud path, or gets it when there is no body
    private void callApi(String path, JSONObject body, Consumer<String> then, BiConsumer<Integer, String> fail) {
        IoTHttpRequest request = new IoTApiRequest() {
            @Override
            public void onResult(String response) {
                then.accept(response);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                fail.accept(errorCode, errorMsg);
            }
        }.addPath(path);
        // A null body adds no post body, as syncAppInfo does for app/info.
        if (body != null)
            request.addPostBody(body.toString());
        IoTApiHandler.instance().callHttpRequest(request);
    }

    @Override
    public boolean loadAppKey(String appName, String version) {
        // The decryption key is the bytes of appName and version interleaved. The decrypted text
        // is split at its first colon only: "k:s:x" gives key k and secret s:x. A null result or
        // text with no colon returns false and keeps the old pair.
        AesCipher cipher = new AesCipher(CipherTransformation.transformation());
        cipher.initialize(ByteUtil.interleave(appName.getBytes(), version.getBytes()), appName, version);
        String pair = cipher.decrypt(CloudConfig.appKey);
        String[] parts = pair == null ? new String[0] : pair.split(":", 2);
        if (parts.length != 2)
            return false;
        appKey = parts[0];
        appKeySecret = parts[1];
        return true;
    }

    @Override
    public void importAuthData(String userId, String accessToken, String refreshToken, String partnerId, String authApiKey, String tokenExpireTime, String userPrivateValues, SuccessStatus cb) {
        // The expiry is parsed first, so a bad or null value reports false and leaves every field
        // unchanged. userInfo is not set here, which initIfNeeded later fills.
        try {
            expireTime = Long.parseLong(tokenExpireTime);
        } catch (NumberFormatException e) {
            cb.onStatus(false);
            return;
        }
        this.userId = userId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.partnerId = partnerId;
        this.authApiKey = authApiKey;
        this.userExtraInfo = userPrivateValues;
        cb.onStatus(true);
    }

    @Override
    public boolean isAuthenticated() {
        // Only checks that a token is held, not that it is unexpired.
        return accessToken != null;
    }

    @Override
    public void getAccessToken(String userId, GetTokenCallback cb) {
        // Objects.equals lets a null userId match only a null stored id. Asking for another user's
        // token fails even while signed in.
        if (accessToken == null || !Objects.equals(userId, this.userId)) {
            cb.onGetTokenFailure(-1, "not signed in as " + userId);
        } else if (System.currentTimeMillis() < expireTime) {
            cb.onAccessToken(authApiKey, accessToken);
        } else {
            // On success storeToken has already replaced the accessToken field, so the callback
            // hands out the new token.
            refreshToken(userId, success -> {
                if (success)
                    cb.onAccessToken(authApiKey, accessToken);
                else
                    cb.onGetTokenFailure(-1, "refresh token failure");
            });
        }
    }

    // Run at once, not queued: GalneTro refreshes while its queue waits on the request that got 401
    @Override
    public void refreshToken(String userId, SuccessStatus ss) {
        // On success the token, refresh token, user id and expiry are all replaced before ss hears
        // true.
        IoTApiHandler.instance().executeHttpRequest(new RefreshTokenRequest(authApiKey, "default", refreshToken, accessToken, userId) {
            @Override
            public void onResult(String body) {
                storeToken(gson.fromJson(body, TokenResponse.class));
                ss.onStatus(true);
            }

            @Override
            protected void onFailure(int code, String message) {
                ss.onStatus(false);
            }
        });
    }

    @Override
    public void signIn(String username, String email, String phone, String password, AuthRequestCallback cb) {
        // On success storeTokenThen stores the answer's tokens and then reports success. A failure
        // changes no field.
        callApi("authen/signin?key=default", account(username, email, phone, password), storeTokenThen(cb), cb::onFailure);
    }

    private JSONObject account(String username, String email, String phone, String password) {
        return new JSONObject().put("username", username).put("email", email).put("phone", phone).put("password", password);
    }

    @Override
    public void signIn(String userId, AuthRequestCallback cb) {
        // Renews the session from the stored refresh token rather than credentials. With no
        // refresh token or a different user it fails with -1 before any request.
        if (refreshToken == null || !userId.equals(this.userId)) {
            cb.onFailure(-1, "no session of " + userId);
            return;
        }
        new TokenRequest(refreshToken, appKey, appKeySecret, false) {
            @Override
            protected void onSuccess(TokenResponse response) {
                storeToken(response);
                cb.onSuccess();
            }

            @Override
            protected void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        };
    }

    @Override
    public void getAccessTokenByLoginToken(String loginToken, GetTokenFromLoginTokenCallback cb) {
        new TokenRequest(loginToken, appKey, appKeySecret, true) {
            @Override
            protected void onSuccess(TokenResponse response) {
                // The id token goes only to the caller; this handler's own session fields stay as
                // they were.
                cb.onToken(response.id_token);
            }

            @Override
            protected void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        };
    }

    @Override
    public void signUp(String username, String email, String phone, String password, AuthRequestCallback cb) {
        // The answer body is ignored and nothing is stored, so the new account is neither verified
        // nor signed in.
        callApi("authen/signup?key=default", account(username, email, phone, password), body -> cb.onSuccess(), cb::onFailure);
    }

    @Override
    public void forgot(String email, AuthRequestCallback cb) {
        IoTApiHandler.instance().callHttpRequest(new ForgotPasswordRequest(appKey, appKeySecret, email) {
            @Override
            protected void onSuccess() {
                cb.onSuccess();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                cb.onFailure(errorCode, errorMsg);
            }
        });
    }

    // A null newPassword verifies a new account
    @Override
    public void updatePasswordOrVerifyAccount(String code, String newPassword, AuthRequestCallback cb) {
        // The answer carries tokens, and storing them means verifying an account or resetting a
        // password also signs it in.
        IoTApiHandler.instance().callHttpRequest(new ResetPasswordRequest(appKey, appKeySecret, code, newPassword) {
            @Override
            protected void onResponse(TokenResponse response) {
                storeToken(response);
                cb.onSuccess();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                cb.onFailure(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void syncUserInfo(SuccessStatus cb) {
        IoTApiHandler.instance().callHttpRequest(new UserExtraInfoRequest() {
            @Override
            public void onResult(String body) {
                // The same body is kept raw and parsed to IoTUserInfo, so getUserExtraInfo and
                // getUserInfo agree. A failure leaves both unchanged.
                userExtraInfo = body;
                userInfo = gson.fromJson(body, IoTUserInfo.class);
                cb.onStatus(true);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                ILogR.D(LOG_TAG, "syncUserInfo failure", errorCode, errorMsg);
                cb.onStatus(false);
            }
        });
    }

    @Override
    public void syncAppInfo(SuccessStatus cb) {
        callApi("app/info?key=default", null, body -> {
            appInfo = body;
            cb.onStatus(true);
        }, (errorCode, errorMsg) -> cb.onStatus(false));
    }

    @Override
    public void syncBaseInfo(SuccessStatus ss) {
        // App info is fetched first, and user info only if that succeeded; ss hears exactly one
        // status either way.
        syncAppInfo(success -> {
            if (success)
                syncUserInfo(ss);
            else
                ss.onStatus(false);
        });
    }

    @Override
    public void initIfNeeded() {
        // Runs only for a session that was imported or restored without user info; the outcome is
        // just logged.
        if (isAuthenticated() && userInfo == null)
            syncBaseInfo(success -> ILogR.D(LOG_TAG, "initIfNeeded", success));
    }

    @Override
    public <T> T getAppInfo(Class<T> klass) {
        // Before syncAppInfo has succeeded appInfo is null, and Gson returns null for it.
        return gson.fromJson(appInfo, klass);
    }

    @Override
    public <T> T getUserExtraInfo(Class<T> klass) {
        return gson.fromJson(userExtraInfo, klass);
    }

    @Override
    public <T> void removeUserExtraData(String key, Class<T> klass, RequestCallback<T> cb) {
        IoTApiHandler.instance().callHttpRequest(new UserExtraInfoRemoveRequest(key) {
            @Override
            public void onResult(String body) {
                // The answer replaces the raw extra info, but userInfo is not re-parsed from it.
                userExtraInfo = body;
                cb.onSuccess(gson.fromJson(body, klass));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                cb.onFailure(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void signOut(AuthRequestCallback cb) {
        // Local only, with no request sent. The key pair and appInfo are kept.
        userId = accessToken = refreshToken = partnerId = authApiKey = userExtraInfo = null;
        userInfo = null;
        expireTime = 0;
        cb.onSuccess();
    }

    @Override
    public void disableAccount(AuthRequestCallback cb) {
        // An empty JSON object rather than null makes callApi send a post body. On success signOut
        // clears the session and reports to cb.
        callApi("user/disable?key=default", new JSONObject(), body -> signOut(cb), cb::onFailure);
    }

    @Override
    public String getAuthApiKey() {
        return authApiKey;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getPartnerId() {
        return partnerId;
    }

    @Override
    public IoTUserInfo getUserInfo() {
        return userInfo;
    }
}
