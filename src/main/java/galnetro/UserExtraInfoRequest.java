/*
 * Abstract request with only the user extra-info path set; subclasses handle the response.
 */
package galnetro;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class UserExtraInfoRequest extends IoTApiRequest {

    public UserExtraInfoRequest() {
        addPath("user/extrainfo?key=default");
    }
}
