/*
 * Declares the cloud API calls that a concrete subclass must provide: fetching and creating cloud
 * configs, creating share logins, and sending raw HTTP requests. Each constructed subclass
 * registers itself in a static field. IoTCloud reads that field through instance(), so a subclass
 * has to exist before IoTCloud is constructed.
 */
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

    /**
     * Returns null if no subclass has been constructed yet.
     */
    public static IoTApiHandler instance() {
        return inst;
    }

    public IoTApiHandler() { inst = this; }

    /**
     * The result comes back through the callback as type T.
     */
    public abstract <T> void callApiGetCloudConfig(final String verifyId, final String id, final Class<T> klass, final RequestCallback<T> cb);

    public abstract void callApiCreateCloudConfig(final String verifyId, final int expireIn, final String jsonConfig, final RequestCallback<String> cb);

    public abstract void callApiCreateShareLogin(final String verifyId, final String locationId, int expireIn, int from, final String fromId, final HashMap<String, Object> extraParams, final RequestCallback<String> cb);

    /**
     * Both HTTP methods take an IoTHttpRequest, which reports its own result through onResult or
     * onError.
     */
    public abstract void callHttpRequest(final IoTHttpRequest request);

    public abstract void executeHttpRequest(final IoTHttpRequest request);
}
