/*
 * Receives an auth call's outcome: a plain success, or an error code with a message.
 */
package rogo.iot.module.cloudapi.auth.callback;

public interface AuthRequestCallback {
    void onSuccess();

    void onFailure(final int errorCode, final String errorMsg);
}
