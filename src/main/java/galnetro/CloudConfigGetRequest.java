/*
 * Builds a cloud config read: the URL is cloudConfigPath with verifyId and id appended as query
 * values, and the app key pair goes in the headers.
 */
package galnetro;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;

public abstract class CloudConfigGetRequest extends IoTHttpRequest {
    private final String urlTemplate = "%s&verifyId=%s&id=%s";

    public CloudConfigGetRequest(String verifyId, String id, String appKey, String appSecret) {
        addUrl(String.format(urlTemplate, ApiPaths.cloudConfigPath, verifyId, id));
        addHeader("x-appkey", appKey).addHeader("x-appsecret", appSecret);
    }
}
