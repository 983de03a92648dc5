/*
 * Abstract POST that sets the user mode as a JSON number. It calls onSuccess only when the
 * response JSON has "success" true.
 */
package galnetro;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTApiRequest;
import rogo.iot.module.platform.ILogR;

public abstract class UserModeRequest extends IoTApiRequest {

    private final String requestName = "ApiUserSetMode";
    public UserModeRequest(int mode) {
        addPostBody(String.format("{\"userMode\":%d}", mode));
        addPath("user/extrainfo/usermode?key=default");
    }

    @Override
    public void onResult(String result) {
        ILogR.D(requestName, "success", result);
        try {
            JSONObject json = new JSONObject(result);
            // getBoolean throws when the key is missing or not boolean, so bad responses reach the
            // catch and onError with the exception message.
            boolean success = json.getBoolean("success");
            if (success) {
                onSuccess();
            } else {
                // A well-formed reply with success false is reported as code -1 with a fixed
                // message.
                onError(-1, "request unsuccessful");
            }
        } catch (Exception e) {
            onError(-1, e.getMessage());
        }
    }

    protected abstract void onSuccess();
}
