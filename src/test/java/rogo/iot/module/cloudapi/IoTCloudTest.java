/*
 * Drives the auth handler and the API handler through IoTCloud against a local HTTP cloud that is
 * started once for the class and stopped after it. Its address goes into the galnetro system
 * properties before ApiPaths is first read. Each test starts with fresh handlers built from the
 * key and secret. Every callback completes a CompletableFuture that the test waits on; a failure
 * completes it with "failed CODE", so error codes are compared as strings. newUser signs a user up
 * and verifies it, which leaves it signed in. tokensOf signs in past the handlers to get a second
 * set of tokens that a test can import.
 */
package rogo.iot.module.cloudapi;

import static org.junit.jupiter.api.Assertions.*;

import cloud.CloudStandIn;

import galnetro.ApiPaths;
import galnetro.CloudAuthHandler;
import galnetro.GalneTro;
import galnetro.OfflineTest;
import galnetro.ShareLoginTokenRequest;
import galnetro.UserExtraInfoRequest;
import galnetro.UserModeRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTUserInfo;

/** The cloud calls, through IoTCloud and its two handlers, against the stand-in of the cloud. */
class IoTCloudTest {
    private static final String FAR = "4102444800000"; // an expiry in 2100
    private static CloudStandIn cloud;
    /**
     * Counts users across the whole class: the cloud keeps its accounts between tests, so each new
     * user needs a name, email and phone not used before.
     */
    private static int users;

    static class WifiConfig {
        String ssid;
        int channel;
    }

    @BeforeAll
    static void startCloud() throws IOException {
        // Port 0, then port(): the port the cloud actually listens on is read back afterwards. The
        // key, secret and app name match the pair OfflineTest seals and the appName checked in
        // syncAppInfoAndGetAppInfo.
        cloud = CloudStandIn.start(0, "key", "secret", "IoTDemo");
        // ApiPaths reads these properties once, when its class is initialized, so they must be set
        // before anything in this JVM first touches ApiPaths.
        System.setProperty("galnetro.endpointUrl", "http://127.0.0.1:" + cloud.port() + "/api/v1/");
        System.setProperty("galnetro.secureTokenUrl", "http://127.0.0.1:" + cloud.port() + "/securetoken?key=%s");
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop();
    }

    @BeforeEach
    void setUp() {
        // Each test gets new handlers, registered as the shared instances, holding the plain key
        // and secret rather than a sealed pair.
        new IoTCloud(null, "key", "secret");
    }

    private static CloudAuthHandler auth() {
        return (CloudAuthHandler) IoTCloud.getAuthHandler();
    }

    /**
     * The call must complete the future from its callback; get throws after 10 seconds if no
     * callback fires, so a lost callback fails the test instead of hanging it.
     */
    private static <T> T await(Consumer<CompletableFuture<T>> call) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        call.accept(future);
        return future.get(10, TimeUnit.SECONDS);
    }

    private static String auth(Consumer<AuthRequestCallback> call) throws Exception {
        return await(future -> call.accept(new AuthRequestCallback() {
            public void onSuccess() {
                future.complete("ok");
            }

            public void onFailure(int errorCode, String errorMsg) {
                future.complete("failed " + errorCode);
            }
        }));
    }

    private static boolean status(Consumer<SuccessStatus> call) throws Exception {
        // SuccessStatus has a single boolean method, so future::complete implements it.
        return await(future -> call.accept(future::complete));
    }

    // The result, or "failed CODE"
    @SuppressWarnings("unchecked")
    private static <T> T result(Consumer<RequestCallback<T>> call) throws Exception {
        // On failure the future holds a String even when T is another type; the cast is unchecked,
        // so a test that expects a failure sets T to String, as at the hub-2 check.
        return (T) await(future -> call.accept(new RequestCallback<T>() {
            public void onSuccess(T result) {
                future.complete(result);
            }

            public void onFailure(int errorCode, String errorMsg) {
                future.complete("failed " + errorCode);
            }
        }));
    }

    private static String token(String userId) throws Exception {
        return await(future -> auth().getAccessToken(userId, new GetTokenCallback() {
            public void onAccessToken(String authApiKey, String accessToken) {
                future.complete(accessToken);
            }

            public void onGetTokenFailure(int errorCode, String errorMsg) {
                future.complete("failed " + errorCode);
            }
        }));
    }

    private static String tradeLoginToken(String loginToken) throws Exception {
        return await(future -> auth().getAccessTokenByLoginToken(loginToken, new GetTokenFromLoginTokenCallback() {
            public void onToken(String token) {
                future.complete(token);
            }

            public void onFailure(int errorCode, String errorMsg) {
                future.complete("failed " + errorCode);
            }
        }));
    }

    private static String userMode(int mode) throws Exception {
        return await(future -> IoTCloud.getApiHandler().callHttpRequest(new UserModeRequest(mode) {
            protected void onSuccess() {
                future.complete("ok");
            }

            public void onError(int errorCode, String errorMsg) {
                future.complete("failed " + errorCode);
            }
        }));
    }

    private static boolean importSession(String userId, String accessToken, String refreshToken, String expireTime) throws Exception {
        // Imports a session with no partner id and no extra info and a fixed API key; expireTime
        // is given in epoch milliseconds.
        return status(cb -> auth().importAuthData(userId, accessToken, refreshToken, null, "api-key", expireTime, null, cb));
    }

    // Signs a new user up and verifies it by the mailed code, which signs it in
    private static String newUser() throws Exception {
        String name = "user" + (++users);
        assertEquals("ok", auth(cb -> auth().signUp(name, name + "@example.com", "+84" + users, "pw", cb)));
        // codeFor gives the code the cloud recorded for that email; with a null password the code
        // verifies the account instead of setting a new password.
        assertEquals("ok", auth(cb -> auth().updatePasswordOrVerifyAccount(cloud.codeFor(name + "@example.com"), null, cb)));
        return name;
    }

    // Tokens of a second sign-in, taken from the cloud directly
    private static JSONObject tokensOf(String username) throws IOException {
        // Signing in here, outside the handler, leaves the handler's own session unchanged and
        // returns the id_token and refresh_token fields read below.
        String body = new JSONObject().put("username", username).put("password", "pw").toString();
        Request request = new Request.Builder().url(ApiPaths.endpointUrl + "authen/signin?key=default")
                .header("x-appkey", "key").header("x-appsecret", "secret")
                .post(RequestBody.create(body, GalneTro.JSON_MEDIA_TYPE)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    @Test
    void setUpInItsThreeForms() throws Exception {
        // With no key at all, loadAppKey has nothing to open.
        new IoTCloud();
        assertTrue(IoTCloud.getAuthHandler() instanceof CloudAuthHandler);
        assertTrue(IoTCloud.getApiHandler() instanceof GalneTro);
        assertFalse(auth().loadAppKey(OfflineTest.APP_NAME, OfflineTest.VERSION));

        new IoTCloud(OfflineTest.seal("key:secret"));
        assertTrue(auth().loadAppKey(OfflineTest.APP_NAME, OfflineTest.VERSION));
        // After the pair is opened, the app calls are accepted, so the key and secret the cloud
        // checks come from it.
        assertTrue(status(auth()::syncAppInfo));

        // A wrong secret makes syncAppInfo report false.
        new IoTCloud(null, "key", "wrong");
        assertFalse(status(auth()::syncAppInfo));
        new IoTCloud(null, "key", "secret");
        assertTrue(status(auth()::syncAppInfo));
    }

    @Test
    void signUpThenVerifyByCode() throws Exception {
        assertEquals("ok", auth(cb -> auth().signUp("newbie", "newbie@example.com", "+100", "pw", cb)));
        // Signing up alone does not sign in; only the verifying code does.
        assertFalse(auth().isAuthenticated());
        assertEquals("failed 400", auth(cb -> auth().updatePasswordOrVerifyAccount("bad-code", null, cb)));
        assertEquals("ok", auth(cb -> auth().updatePasswordOrVerifyAccount(cloud.codeFor("newbie@example.com"), null, cb)));
        assertTrue(auth().isAuthenticated());
        assertNotNull(auth().getUserId());
    }

    @Test
    void signInWithPassword() throws Exception {
        String name = newUser();
        new IoTCloud(null, "key", "secret");
        // A wrong password gives 403 and leaves the handler signed out; then the email alone, with
        // no username or phone, is enough to sign in.
        assertEquals("failed 403", auth(cb -> auth().signIn(name, null, null, "wrong", cb)));
        assertFalse(auth().isAuthenticated());
        assertEquals("ok", auth(cb -> auth().signIn(null, name + "@example.com", null, "pw", cb)));
        assertTrue(status(auth()::syncUserInfo));
        assertEquals(name, auth().getUserInfo().getUsername());
    }

    @Test
    void forgotThenResetPassword() throws Exception {
        String name = newUser();
        String email = name + "@example.com";
        assertEquals("failed 404", auth(cb -> auth().forgot("nobody@example.com", cb)));
        assertEquals("ok", auth(cb -> auth().forgot(email, cb)));
        // The new password holds a quote and a backslash, which must reach the cloud intact for
        // the sign-in below to succeed.
        assertEquals("ok", auth(cb -> auth().updatePasswordOrVerifyAccount(cloud.codeFor(email), "new\"pw\\", cb)));
        assertEquals("failed 403", auth(cb -> auth().signIn(name, null, null, "pw", cb)));
        assertEquals("ok", auth(cb -> auth().signIn(name, null, null, "new\"pw\\", cb)));
    }

    @Test
    void signInTheStoredUserAgain() throws Exception {
        newUser();
        String userId = auth().getUserId();
        String before = auth().getCurrentAccessToken();
        // A user id other than the stored one fails with -1, not with an HTTP status.
        assertEquals("failed -1", auth(cb -> auth().signIn("someone-else", cb)));
        assertEquals("ok", auth(cb -> auth().signIn(userId, cb)));
        assertNotEquals(before, auth().getCurrentAccessToken());
        assertTrue(status(auth()::syncUserInfo));
    }

    @Test
    void importAuthDataAndTheGetters() throws Exception {
        // An expiry that is not a number is refused, and nothing is imported.
        assertFalse(status(cb -> auth().importAuthData("u9", "at", "rt", "partner", "api-key", "soon", "{}", cb)));
        assertFalse(auth().isAuthenticated());
        assertTrue(status(cb -> auth().importAuthData("u9", "at", "rt", "partner", "api-key", FAR, "{\"room\":\"lab\"}", cb)));
        assertTrue(auth().isAuthenticated());
        assertEquals("u9", auth().getUserId());
        assertEquals("partner", auth().getPartnerId());
        assertEquals("api-key", auth().getAuthApiKey());
        // The extra info JSON is parsed into the class asked for.
        assertEquals("lab", auth().getUserExtraInfo(Map.class).get("room"));
    }

    @Test
    void getAccessTokenFreshAndExpired() throws Exception {
        String name = newUser();
        String userId = auth().getUserId();
        // While the token is fresh, getAccessToken gives back the current one unchanged.
        assertEquals(auth().getCurrentAccessToken(), token(userId));
        assertEquals("failed -1", token("someone-else"));

        JSONObject tokens = tokensOf(name);
        // An expiry one second in the past forces a refresh on the next getAccessToken.
        String past = String.valueOf(System.currentTimeMillis() - 1000);
        assertTrue(importSession(userId, tokens.getString("id_token"), tokens.getString("refresh_token"), past));
        String refreshed = token(userId);
        assertNotEquals(tokens.getString("id_token"), refreshed);
        assertEquals(refreshed, token(userId)); // fresh again: no second refresh
        assertTrue(status(auth()::syncUserInfo));
    }

    @Test
    void refreshTokenAndItsRenewFallback() throws Exception {
        newUser();
        String userId = auth().getUserId();
        String first = auth().getCurrentAccessToken();
        assertTrue(status(cb -> auth().refreshToken(userId, cb)));
        String second = auth().getCurrentAccessToken();
        assertNotEquals(first, second);

        // The token service refuses the refresh token: renewed with the id token instead
        assertTrue(importSession(userId, second, "revoked", FAR));
        assertTrue(status(cb -> auth().refreshToken(userId, cb)));
        assertNotEquals(second, auth().getCurrentAccessToken());
        assertTrue(status(auth()::syncUserInfo));

        // Renew refused too: the id token was not issued to that user
        assertTrue(importSession("u-other", second, "revoked", FAR));
        // A false status here, where the same revoked refresh token was renewed for the right
        // user, shows the renewal is tied to the user id.
        assertFalse(status(cb -> auth().refreshToken("u-other", cb)));
    }

    @Test
    void getAccessTokenByLoginToken() throws Exception {
        newUser();
        String session = auth().getCurrentAccessToken();
        // The signed-in user asks the cloud for a login token that another client can trade for a
        // session.
        String loginToken = await(future -> IoTCloud.getApiHandler().callHttpRequest(new ShareLoginTokenRequest() {
            protected void onTokenReceived(String customToken) {
                future.complete(customToken);
            }

            public void onError(int errorCode, String errorMsg) {
                future.complete("failed " + errorCode);
            }
        }));
        // An unknown login token gives 401.
        assertEquals("failed 401", tradeLoginToken("unknown"));
        String traded = tradeLoginToken(loginToken);
        assertNotEquals(session, traded);
        assertFalse(traded.startsWith("failed"));
        // Trading yields a new id token but does not replace the handler's own session token.
        assertEquals(session, auth().getCurrentAccessToken());
    }

    @Test
    void syncUserInfoAndItsGetters() throws Exception {
        String name = newUser();
        // Signing in does not fill the user info; only syncUserInfo does.
        assertNull(auth().getUserInfo());
        assertTrue(status(auth()::syncUserInfo));
        IoTUserInfo info = auth().getUserInfo();
        assertEquals(auth().getUserId(), info.getUserId());
        assertEquals(name, info.getUsername());
        assertEquals(name + "@example.com", info.getEmail());
        // The user's extra info holds the email as well.
        assertEquals(name + "@example.com", auth().getUserExtraInfo(Map.class).get("email"));
    }

    @Test
    void syncAppInfoAndGetAppInfo() throws Exception {
        assertNull(auth().getAppInfo(Map.class));
        assertTrue(status(auth()::syncAppInfo));
        assertEquals("IoTDemo", auth().getAppInfo(Map.class).get("appName"));
    }

    @Test
    void syncBaseInfoAndInitIfNeeded() throws Exception {
        // syncBaseInfo reports false here.
        assertFalse(status(auth()::syncBaseInfo)); // app info alone: no one is signed in
        String name = newUser();
        // initIfNeeded returns before its sync is done, so the loop polls up to 100 × 100 ms,
        // about 10 seconds.
        auth().initIfNeeded();
        for (int i = 0; i < 100 && auth().getUserInfo() == null; i++)
            Thread.sleep(100);
        assertEquals(name, auth().getUserInfo().getUsername());
        assertEquals("IoTDemo", auth().getAppInfo(Map.class).get("appName"));
    }

    @Test
    void removeUserExtraData() throws Exception {
        newUser();
        // Stores userMode in the user's extra data so that it can be removed below.
        assertEquals("ok", userMode(3));
        @SuppressWarnings("rawtypes")
        Map left = result(cb -> auth().removeUserExtraData("userMode", Map.class, cb));
        assertFalse(left.containsKey("userMode"));
        assertTrue(left.containsKey("email"));
        assertFalse(auth().getUserExtraInfo(Map.class).containsKey("userMode"));
    }

    @Test
    void signOut() throws Exception {
        newUser();
        assertEquals("ok", auth(auth()::signOut));
        assertFalse(auth().isAuthenticated());
        assertNull(auth().getUserId());
        // After signing out, calls that need a session fail.
        assertFalse(status(auth()::syncUserInfo));
    }

    @Test
    void disableAccount() throws Exception {
        String name = newUser();
        // Disabling the account signs out, and the account can no longer sign in with its
        // password.
        assertEquals("ok", auth(auth()::disableAccount));
        assertFalse(auth().isAuthenticated());
        assertEquals("failed 403", auth(cb -> auth().signIn(name, null, null, "pw", cb)));
    }

    @Test
    void createThenGetCloudConfig() throws Exception {
        String code = result(cb -> IoTCloud.getApiHandler().callApiCreateCloudConfig("hub-1", 60, "{\"ssid\":\"lab\",\"channel\":6}", cb));
        // With String.class the config comes back as its JSON text; with a class, as at
        // WifiConfig, its fields are filled from that JSON.
        String json = result(cb -> IoTCloud.getApiHandler().callApiGetCloudConfig("hub-1", code, String.class, cb));
        assertEquals("lab", new JSONObject(json).getString("ssid"));
        WifiConfig wifi = result(cb -> IoTCloud.getApiHandler().callApiGetCloudConfig("hub-1", code, WifiConfig.class, cb));
        assertEquals(6, wifi.channel);
        // A code is bound to the device it was created for; another device, or an unknown code,
        // gives 404.
        assertEquals("failed 404", IoTCloudTest.<String>result(cb -> IoTCloud.getApiHandler().callApiGetCloudConfig("hub-2", code, String.class, cb)));
        assertEquals("failed 404", IoTCloudTest.<String>result(cb -> IoTCloud.getApiHandler().callApiGetCloudConfig("hub-1", "unknown", String.class, cb)));
        // A lifetime of 0 lets the config expire; after 5 ms it is no longer found.
        String expired = result(cb -> IoTCloud.getApiHandler().callApiCreateCloudConfig("hub-1", 0, "{\"ssid\":\"lab\"}", cb));
        Thread.sleep(5);
        assertEquals("failed 404", IoTCloudTest.<String>result(cb -> IoTCloud.getApiHandler().callApiGetCloudConfig("hub-1", expired, String.class, cb)));
    }

    @Test
    void shareLoginReadAndTradedByTheReceiver() throws Exception {
        String owner = newUser();
        String ownerId = auth().getUserId();
        HashMap<String, Object> params = new HashMap<>();
        params.put("role", "guest");
        String code = result(cb -> IoTCloud.getApiHandler().callApiCreateShareLogin("guest-phone", "home-1", 60, 2, ownerId, params, cb));

        // New handlers with no session: reading the share needs only the app key and secret.
        new IoTCloud(null, "key", "secret"); // the receiver
        String json = result(cb -> IoTCloud.getApiHandler().callApiGetCloudConfig("guest-phone", code, String.class, cb));
        JSONObject config = new JSONObject(json);
        // The config carries the location, every entry of params, the app key and a login token.
        assertEquals("home-1", config.getString("locationId"));
        assertEquals("guest", config.getString("role"));
        assertEquals("key", config.getString("appKey"));
        String idToken = tradeLoginToken(config.getString("token"));
        // The traded id token is imported with no refresh token, and it is enough to read the
        // owner's user info.
        assertTrue(importSession(ownerId, idToken, null, FAR));
        assertTrue(status(auth()::syncUserInfo));
        assertEquals(owner, auth().getUserInfo().getUsername());
    }

    @Test
    void callHttpRequestRunsOneAtATimeInOrder() throws Exception {
        newUser();
        // Synchronized, because the callbacks may run on a thread other than the test's.
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        String last = await(future -> {
            // All four requests are queued without waiting; the future completes on the last one,
            // and the order check then shows none overtook another.
            for (int i = 0; i < 4; i++) {
                int n = i;
                IoTCloud.getApiHandler().callHttpRequest(new UserExtraInfoRequest() {
                    public void onResult(String response) {
                        order.add(n);
                        if (n == 3)
                            future.complete("ok");
                    }

                    public void onError(int errorCode, String errorMsg) {
                        future.complete("failed " + errorCode);
                    }
                });
            }
        });
        assertEquals("ok", last); // each needed the app headers and the bearer
        assertEquals(List.of(0, 1, 2, 3), order);
    }

    @Test
    void callHttpRequestRefreshesOn401AndRetries() throws Exception {
        String name = newUser();
        String userId = auth().getUserId();
        JSONObject tokens = tokensOf(name);
        // With a "stale" id token, syncUserInfo gets a 401, refreshes with the valid refresh token
        // and retries, which replaces the token.
        assertTrue(importSession(userId, "stale", tokens.getString("refresh_token"), FAR));
        assertTrue(status(auth()::syncUserInfo));
        assertNotEquals("stale", auth().getCurrentAccessToken());

        // With the refresh token revoked as well, neither refresh nor renewal with "stale" works,
        // so the retry cannot happen and syncUserInfo reports false.
        assertTrue(importSession(userId, "stale", "revoked", FAR));
        assertFalse(status(auth()::syncUserInfo));
    }

    @Test
    void userModeRequest() throws Exception {
        newUser();
        assertEquals("ok", userMode(2));
        assertTrue(status(auth()::syncUserInfo));
        // Read through Number, since the parsed JSON number may not come back as an Integer.
        assertEquals(2, ((Number) auth().getUserExtraInfo(Map.class).get("userMode")).intValue());
    }
}
