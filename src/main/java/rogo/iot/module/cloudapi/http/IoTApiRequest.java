/*
 * Adds no state or behavior to IoTHttpRequest. Subclasses still implement onResult and onError.
 */
package rogo.iot.module.cloudapi.http;

public abstract class IoTApiRequest extends IoTHttpRequest {
    public IoTApiRequest() {
        super();
    }
}
