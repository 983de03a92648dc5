/*
 * Calls OkHttp directly instead of the IoT request classes: the constructor builds a POST with an
 * empty JSON body, app key, secret and token headers, then sends it right away on a new thread.
 * Creating the object starts the request, and the callbacks run on that background thread. A 2xx
 * body is parsed into a TokenResponse for onSuccess, while other statuses pass the code and raw
 * body to onFailure.
 */
package galnetro;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class TokenRequest {
    public TokenRequest(String token, String appKey, String appSecret, boolean isCustomToken) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(ApiPaths.tokenCustomPath);
        RequestBody requestBody = RequestBody.create("{}", GalneTro.JSON_MEDIA_TYPE);
        requestBuilder.addHeader("x-appkey", appKey);
        requestBuilder.addHeader("x-appsecret", appSecret);
        requestBuilder.addHeader("x-token", token);
        // The grant type header tells the endpoint how to read x-token: CUSTOM_TOKEN when the flag
        // is set, REFRESH_TOKEN otherwise.
        if (isCustomToken) {
            requestBuilder.addHeader("x-granttype", "CUSTOM_TOKEN");
        } else {
            requestBuilder.addHeader("x-granttype", "REFRESH_TOKEN");
        }
        requestBuilder.post(requestBody);
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient();
            try {
                Response response = client.newCall(requestBuilder.build()).execute();
                int code = response.code();
                boolean success = response.isSuccessful();
                // string() reads the whole body at once and closes it, so the body is read only
                // this one time.
                String body = response.body().string();
                System.out.println("code::" + code + "::success:" + success);
                if (success) {
                    Gson gson = new Gson();
                    // An exception thrown by onSuccess itself is also caught below and reported as
                    // onFailure with code -1.
                    onSuccess(gson.fromJson(body, CloudAuthHandler.TokenResponse.class));
                } else {
                    onFailure(code, body);
                }
            } catch (Exception e) {
                onFailure(-1, e.getMessage());
            }
        }).start();
    }

    protected abstract void onSuccess(CloudAuthHandler.TokenResponse response);
    protected abstract void onFailure(int code, String message);
}
