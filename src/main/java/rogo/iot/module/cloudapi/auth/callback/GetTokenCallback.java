/*
 * Receives the API key and access token together, or an error code with a message.
 */
package rogo.iot.module.cloudapi.auth.callback;

public interface GetTokenCallback {
    void onAccessToken(final String authApiKey, final String accessToken);

    void onGetTokenFailure(final int errorCode, final String errorMsg);
}
