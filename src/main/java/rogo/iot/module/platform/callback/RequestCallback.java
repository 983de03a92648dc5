/*
 * onSuccess carries the typed result; onFailure carries an error code and message.
 */
package rogo.iot.module.platform.callback;

public interface RequestCallback<T> {
    void onSuccess(final T result);

    void onFailure(final int errorCode, final String errorMsg);
}
