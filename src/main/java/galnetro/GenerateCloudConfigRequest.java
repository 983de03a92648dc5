/*
 * Posts the given body to cloudconfig/generate and hands the code field of the answer to the
 * subclass's onCodeReceived.
 */
package galnetro;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTApiRequest;
import rogo.iot.module.platform.ILogR;

public abstract class GenerateCloudConfigRequest extends IoTApiRequest {

    private final String requestName = "ApiGenerateCloudConfig";

    public GenerateCloudConfigRequest(String body) {
        addPostBody(body);
        addPath("cloudconfig/generate?key=default");
    }

    @Override
    public void onResult(String result) {
        try {
            ILogR.D(requestName, "success");
            // A non-JSON answer or one without code becomes onError(-1, message). An exception
            // thrown inside onCodeReceived is caught and reported the same way.
            onCodeReceived(new JSONObject(result).getString("code"));
        } catch (Exception e) {
            ILogR.E(requestName, "failure by", e);
            onError(-1, e.getMessage());
        }
    }

    protected abstract void onCodeReceived(String code);
}
