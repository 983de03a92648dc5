/*
 * Refreshes a session by posting a refresh_token grant as a form body to the secure-token URL,
 * which has authApiKey inserted into it. On an HTTP 400, with a userId known and no retry yet, it
 * sends one fallback renew-token call through IoTApiHandler, authorized with the idToken. Other
 * errors go straight to the subclass's onFailure.
 */
package galnetro;

import java.util.HashMap;

import rogo.iot.module.cloudapi.api.IoTApiHandler;
import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.ILogR;

public abstract class RefreshTokenRequest extends IoTHttpRequest {

    private String requestName = "ApiRefreshToken";
    private final String urlTemplate = ApiPaths.secureTokenUrl;
    String refreshToken, idToken, apiKey, userId;
    /**
     * Cleared before the fallback is sent, so a later 400 on this object goes to onFailure instead
     * of starting another fallback.
     */
    boolean retryAllowed = true;

    public RefreshTokenRequest(String authApiKey, String apiKey, String refreshToken, String idToken, String userId) {
        this.userId = userId;
        this.apiKey = apiKey;
        this.idToken = idToken;
        this.refreshToken = refreshToken;
        addUrl(String.format(urlTemplate, authApiKey));
        HashMap<String, String> bodyMap = new HashMap<>();
        bodyMap.put("grant_type", "refresh_token");
        bodyMap.put("refresh_token", refreshToken);
        addPostFormBody(bodyMap);
    }

    @Override
    public void onError(int code, String message) {
        ILogR.D(requestName, "onError", code, message);
        if (code == 400 && userId != null && retryAllowed) {
            retryAllowed = false;
            IoTHttpRequest request = new IoTHttpRequest() {
                @Override
                public void onResult(String body) {
                    // Sends the fallback's body to this object's own onResult, so both kinds of
                    // response are handled the same way.
                    RefreshTokenRequest.this.onResult(body);
                }
                @Override
                public void onError(int code, String message) {
                    // Calls onFailure directly instead of onError, so a failed fallback cannot
                    // start another retry.
                    RefreshTokenRequest.this.onFailure(code, message);
                }
            };
            String path = ApiPaths.endpointUrl +
                String.format("authen/user/renewtoken?key=%s&from=%d", apiKey, 1);
            request.addUrl(path)
                .addPostBody("{\"id\":\"" + userId + "\"}")
                .addHeader("Authorization", "Bearer " + idToken);
            IoTApiHandler.instance().callHttpRequest(request);
            // Returns early so onFailure is not called while the fallback is still pending.
            return;
        }
        onFailure(code, message);
    }

    protected abstract void onFailure(int code, String message);
}
