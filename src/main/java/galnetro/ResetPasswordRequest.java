/*
 * Abstract POST to the reset-password path with app key and secret headers. It sends the code
 * alone when password is null, or the code plus the new password otherwise. The response is parsed
 * with Gson into a CloudAuthHandler.TokenResponse for onResponse, and parse errors go to onError
 * with code -1.
 */
package galnetro;

import com.google.gson.Gson;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;

public abstract class ResetPasswordRequest extends IoTHttpRequest {

    /**
     * The placeholders have no quotes because the values pass through JSONObject.quote, which adds
     * quotes and escapes them, e.g. code 1234 becomes {"code":"1234"}.
     */
    private final String passwordBodyTemplate = "{\"code\":%s, \"newpassword\":%s}";
    private final String codeBodyTemplate = "{\"code\":%s}";

    public ResetPasswordRequest(String appKey, String appSecret, String code, String password) {
        addUrl(ApiPaths.resetPasswordPath);
        addHeader("x-appkey", appKey).addHeader("x-appsecret", appSecret);
        String bodyTemplate = (password != null) ? passwordBodyTemplate : codeBodyTemplate;
        String bodyContent;
        if (password != null) {
            bodyContent = String.format(bodyTemplate, JSONObject.quote(code), JSONObject.quote(password));
        } else {
            bodyContent = String.format(bodyTemplate, JSONObject.quote(code));
        }
        addPostBody(bodyContent);
    }

    @Override
    public void onResult(String body) {
        try {
            Gson gson = new Gson();
            // Gson fills fields by name and leaves missing ones unset; malformed JSON throws and
            // is sent to onError.
            onResponse(gson.fromJson(body, CloudAuthHandler.TokenResponse.class));
        } catch (Exception e) {
            onError(-1, e.getMessage());
        }
    }

    protected abstract void onResponse(CloudAuthHandler.TokenResponse tokenResponse);
}
