package rogo.iot.module.cloudapi.api;

import java.util.HashMap;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.callback.RequestCallback;

/**
 * Contains the needed API call to access cloud <br>
 * The most recently constructed instance is kept as the shared instance.
 *
 */
public abstract class IoTApiHandler {
    private static IoTApiHandler inst;

    public static IoTApiHandler instance() {
        return inst;
    }

    public IoTApiHandler() { inst = this; }

    public abstract <T> void callApiGetCloudConfig(final String userId, final String configId, final Class<T> klass, final RequestCallback<T> cb);

    public abstract void callApiCreateCloudConfig(final String configId, final int configTYpe, final String configValue, final RequestCallback<String> cb);

    public abstract void callApiCreateShareLogin(final String shareId, final String ownerId, int loginType, int expire, final String purchaseReturnUri, final HashMap<String, Object> params, final RequestCallback<String> cb);

    public abstract void callHttpRequest(final IoTHttpRequest apiRequest);

    public abstract void executeHttpRequest(final IoTHttpRequest requestCallback);
}
