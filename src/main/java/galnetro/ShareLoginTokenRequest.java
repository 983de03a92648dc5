/*
 * Abstract POST with an empty JSON body to the custom-token path. It reads the "token" string from
 * the response and passes it to onTokenReceived.
 */
package galnetro;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTApiRequest;
import rogo.iot.module.platform.ILogR;

public abstract class ShareLoginTokenRequest extends IoTApiRequest {

    private final String requestName = "ApiGetShareLoginToken";

    public ShareLoginTokenRequest() {
        addPostBody("{}");
        addPath("authen/token/custom?key=default");
    }

    @Override
    public void onResult(String result) {
        try {
            ILogR.D(requestName, "success");
            JSONObject json = new JSONObject(result);
            // getString throws when "token" is missing, so that case and malformed JSON are both
            // logged and sent to onError with code -1.
            onTokenReceived(json.getString("token"));
        } catch (Exception e) {
            ILogR.E(requestName, "failure by", e);
            onError(-1, e.getMessage());
        }
    }

    protected abstract void onTokenReceived(String customToken);
}
