/*
 * Sets up the cloud module and exposes its two shared handlers. The constructor stores the app key
 * in the static CloudConfig.appKey, builds a CloudSession from the key and secret, then copies the
 * current IoTAuthHandler and IoTApiHandler instances into static fields. The static getters return
 * those fields.
 */
package rogo.iot.module.cloudapi;

import galnetro.CloudConfig;
import galnetro.CloudSession;

import rogo.iot.module.cloudapi.api.IoTApiHandler;
import rogo.iot.module.cloudapi.auth.IoTAuthHandler;

/**
 * <h1>IoT Cloud API Module</h1>
 * Provides cloud APIs to access various feature including:
 * <ul>
 * <li>Access Token</li>
 * <li>User Account</li>
 * </ul>
 *
 */
public class IoTCloud {
    /**
     * Static, so every IoTCloud object shares these fields, and the newest construction overwrites
     * them. The getters return null until some IoTCloud is built.
     */
    private static IoTAuthHandler authHandler;
    private static IoTApiHandler apiHandler;

    public IoTCloud() {
        this(null, null, null);
    }

    public IoTCloud(String appKey) {
        this(appKey, null, null);
    }

    /**
     * The concrete handler subclasses must be constructed before this runs, because instance()
     * returns null until one exists.
     */
    public IoTCloud(String appKey, String key, String secret) {
        CloudConfig.appKey = appKey;
        // This object is not kept here.
        new CloudSession(key, secret);
        authHandler = IoTAuthHandler.instance();
        apiHandler = IoTApiHandler.instance();
    }

    public static IoTAuthHandler getAuthHandler() {
        return authHandler;
    }

    public static IoTApiHandler getApiHandler() {
        return apiHandler;
    }
}
