/*
 * Receives a single token string, or an error code with a message.
 */
package rogo.iot.module.cloudapi.auth.callback;

public interface GetTokenFromLoginTokenCallback {
    void onToken(final String token);

    void onFailure(final int errorCode, final String errorMsg);
}
