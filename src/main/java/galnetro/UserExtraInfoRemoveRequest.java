/*
 * Abstract POST to the user extra-info remove path, with the given key put into a JSON body;
 * subclasses handle the response.
 */
package galnetro;

import rogo.iot.module.cloudapi.http.IoTApiRequest;
import rogo.iot.module.platform.callback.RequestCallback;

public abstract class UserExtraInfoRemoveRequest extends IoTApiRequest {

    private RequestCallback callback;
    public UserExtraInfoRemoveRequest(String key) {
        addPostBody(String.format("{\"key\":\"%s\"}", key));
        addPath("user/extrainfo/remove?key=default");
    }
}
