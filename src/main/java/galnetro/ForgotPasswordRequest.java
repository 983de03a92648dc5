/*
 * Abstract POST to the forgot-password path, sending the app key and secret as headers and the
 * email in a JSON body. A response body that parses as JSON calls onSuccess; a parse error goes to
 * onError with code -1.
 */
package galnetro;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.ILogR;

public abstract class ForgotPasswordRequest extends IoTHttpRequest {

    private final String requestName = "ApiForgotPassword";
    private final String bodyTemplate = "{\"email\":\"%s\"}";

    public ForgotPasswordRequest(String appKey, String appSecret, String email) {
        addUrl(ApiPaths.forgotPasswordPath);
        addHeader("x-appkey", appKey).addHeader("x-appsecret", appSecret);
        String bodyContent = String.format(bodyTemplate, email);
        addPostBody(bodyContent);
    }

    @Override
    public void onResult(String body) {
        ILogR.D(requestName, "onResult", body);
        try {
            // Success depends only on the body being valid JSON; none of its fields are read.
            JSONObject json = new JSONObject(body);
            onSuccess();
        } catch (Exception e) {
            onError(-1, e.getMessage());
        }
    }

    protected abstract void onSuccess();
}
