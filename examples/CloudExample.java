/*
 * Runs one user's path through the IoTCloud API against a local CloudStandIn: sign-up,
 * verification with the mailed code, sign-in, info sync, user mode, a cloud config, a share login
 * that a second app trades for an id token, and sign-out. Every asynchronous call goes through
 * await, which turns its callback into a CompletableFuture and blocks for it, so the steps run
 * strictly in order. Auth failures are printed as text and the run goes on. A failed
 * RequestCallback throws out of main, because each later step uses the code it returns.
 */
import cloud.CloudStandIn;

import galnetro.UserModeRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.IoTCloud;
import rogo.iot.module.cloudapi.api.IoTApiHandler;
import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.callback.RequestCallback;

/** An app's way through IoTCloud, against the cloud's stand-in started on a free port. */
public class CloudExample {
    private static final String EMAIL = "alice@example.com";

    public static void main(String[] args) throws Exception {
        CloudStandIn cloud = CloudStandIn.start(0, "demo-key", "demo-secret", "DemoApp");
        // These properties must be set before anything loads ApiPaths, whose static fields read
        // them only once; after that, changing them has no effect.
        System.setProperty("galnetro.endpointUrl", "http://127.0.0.1:" + cloud.port() + "/api/v1/");
        System.setProperty("galnetro.secureTokenUrl", "http://127.0.0.1:" + cloud.port() + "/securetoken?key=%s");

        new IoTCloud(null, "demo-key", "demo-secret");
        IoTAuthHandler auth = IoTCloud.getAuthHandler();
        IoTApiHandler api = IoTCloud.getApiHandler();

        show("sign up alice", await(done -> auth.signUp("alice", EMAIL, "+84900000001", "s3cret", authDone(done))));
        String code = cloud.codeFor(EMAIL);
        show("verify with mailed code " + code, await(done -> auth.updatePasswordOrVerifyAccount(code, null, authDone(done))));
        show("sign in alice", await(done -> auth.signIn("alice", null, null, "s3cret", authDone(done))));
        show("signed in as", auth.getUserId());

        // SuccessStatus hands a Boolean straight to the future, so this prints true or false
        // rather than "ok".
        show("sync base info", await(done -> auth.syncBaseInfo(done::complete)));
        show("app info", auth.getAppInfo(Map.class));
        show("user info", auth.getUserInfo().getUsername() + " " + auth.getUserInfo().getEmail());

        show("set user mode 2", await(done -> api.callHttpRequest(new UserModeRequest(2) {
            protected void onSuccess() {
                done.complete("ok");
            }

            public void onError(int errorCode, String errorMsg) {
                done.complete("failed " + errorCode + " " + errorMsg);
            }
        })));
        // Java evaluates the concatenation left to right, so getUserExtraInfo only runs after
        // await has returned from the sync and sees the refreshed userMode.
        show("user mode in the cloud", await(done -> auth.syncUserInfo(done::complete)) + " " + auth.getUserExtraInfo(Map.class).get("userMode"));

        // Passes the config as JSON text with 60 as its lifetime; the result is the code used to
        // read it back.
        String configCode = await(done -> api.callApiCreateCloudConfig("hub-1", 60, "{\"ssid\":\"lab\",\"channel\":6}", requestDone(done)));
        show("cloud config code", configCode);
        String readBack = await(done -> api.callApiGetCloudConfig("hub-1", configCode, String.class, requestDone(done)));
        show("cloud config read back", readBack);

        HashMap<String, Object> params = new HashMap<>();
        params.put("role", "guest");
        // The guest reads this code back as a cloud config under the same verifyId guest-phone,
        // and the JSON it gets holds locationId, role and token.
        String shareCode = await(done -> api.callApiCreateShareLogin("guest-phone", "home-1", 60, 1, auth.getUserId(), params, requestDone(done)));
        show("share login code", shareCode);
        new IoTCloud(null, "demo-key", "demo-secret"); // the guest's app
        String shared = await(done -> IoTCloud.getApiHandler().callApiGetCloudConfig("guest-phone", shareCode, String.class, requestDone(done)));
        JSONObject config = new JSONObject(shared);
        show("guest read location and role", config.getString("locationId") + " " + config.getString("role"));
        // Only the resulting id token is printed; the token taken from the shared config is used
        // once here.
        show("guest traded login token for id token", await(done -> IoTCloud.getAuthHandler().getAccessTokenByLoginToken(config.getString("token"), new GetTokenFromLoginTokenCallback() {
            public void onToken(String token) {
                done.complete(token);
            }

            public void onFailure(int errorCode, String errorMsg) {
                done.complete("failed " + errorCode + " " + errorMsg);
            }
        })));

        // This runs on the handler fetched at the start, not on the one IoTCloud.getAuthHandler()
        // returns after the guest's IoTCloud was made.
        show("sign out alice", await(done -> auth.signOut(authDone(done))));
        show("alice still authenticated", auth.isAuthenticated());
        // stop(0) closes the server without waiting for open exchanges.
        cloud.stop();
    }

    private static void show(String step, Object result) {
        System.out.println("==> " + step + ": " + result);
    }

    /**
     * The future is created before the call gets it, so a callback may complete it on the calling
     * thread or on another one. get waits at most ten seconds and then throws TimeoutException. A
     * future completed exceptionally comes back as an ExecutionException.
     */
    private static <T> T await(Consumer<CompletableFuture<T>> call) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        call.accept(done);
        return done.get(10, TimeUnit.SECONDS);
    }

    /**
     * Failures complete the future normally with "failed code message", so an auth failure is
     * printed and main carries on.
     */
    private static AuthRequestCallback authDone(CompletableFuture<Object> done) {
        return new AuthRequestCallback() {
            public void onSuccess() {
                done.complete("ok");
            }

            public void onFailure(int errorCode, String errorMsg) {
                done.complete("failed " + errorCode + " " + errorMsg);
            }
        };
    }

    /**
     * Failures complete the future exceptionally, so await throws and main stops. Later steps need
     * this result, such as the config code.
     */
    private static <T> RequestCallback<T> requestDone(CompletableFuture<T> done) {
        return new RequestCallback<T>() {
            public void onSuccess(T result) {
                done.complete(result);
            }

            public void onFailure(int errorCode, String errorMsg) {
                done.completeExceptionally(new IllegalStateException("failed " + errorCode + " " + errorMsg));
            }
        };
    }
}
