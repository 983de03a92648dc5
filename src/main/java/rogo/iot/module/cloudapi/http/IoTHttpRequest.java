/*
 * Describes one HTTP request and receives its outcome. Chained add* calls set the URL, path,
 * token, headers and body, and each body setter also picks the HTTP method. Whatever sends the
 * request reads the getters, then records the outcome with setSuccessResult or setFailureResult.
 * run() then hands that outcome to the subclass's onResult or onError. Because it implements
 * Runnable, that delivery can be posted to any executor or thread.
 */
package rogo.iot.module.cloudapi.http;

import java.util.HashMap;

public abstract class IoTHttpRequest implements Runnable {
    public enum METHOD {
        GET, POST, PATCH, PUT, DELETE
    }

    private String url;
    private String path;
    private String bearerToken;
    private String body;
    /**
     * Defaults to GET. Each body setter overwrites the method, so the last body setter called
     * decides it.
     */
    private METHOD method = METHOD.GET;
    /**
     * Kept apart from body. Setting one does not clear the other, so both can be set at once.
     */
    private HashMap<String, String> formBody;
    /**
     * Stays null until the first addHeader, so getHeader can return null.
     */
    private HashMap<String, String> header;

    /**
     * These outcome fields are filled only by the two result setters. If neither is called before
     * run, onError receives errorCode 0 and errorMsg null.
     */
    private int errorCode;
    private String result;
    private String errorMsg;

    public IoTHttpRequest() {
    }

    public IoTHttpRequest addUrl(final String url) {
        this.url = url;
        return this;
    }

    public IoTHttpRequest addPath(final String path) {
        this.path = path;
        return this;
    }

    public IoTHttpRequest addBearerToken(final String token) {
        this.bearerToken = token;
        return this;
    }

    /**
     * For example, addPostBody followed by addPatchFormBody leaves the method as PATCH, with both
     * body and formBody set.
     */
    public IoTHttpRequest addPostBody(final String body) {
        this.body = body;
        this.method = METHOD.POST;
        return this;
    }

    public IoTHttpRequest addPatchBody(final String body) {
        this.body = body;
        this.method = METHOD.PATCH;
        return this;
    }

    public IoTHttpRequest addDeleteBody(final String body) {
        this.body = body;
        this.method = METHOD.DELETE;
        return this;
    }

    public IoTHttpRequest addPostFormBody(HashMap<String, String> formBody) {
        this.formBody = formBody;
        this.method = METHOD.POST;
        return this;
    }

    public IoTHttpRequest addPatchFormBody(HashMap<String, String> formBody) {
        this.formBody = formBody;
        this.method = METHOD.PATCH;
        return this;
    }

    public IoTHttpRequest addDeleteFormBody(HashMap<String, String> formBody) {
        this.formBody = formBody;
        this.method = METHOD.DELETE;
        return this;
    }

    public IoTHttpRequest addHeader(final String key, final String val) {
        if (header == null)
            header = new HashMap<String, String>();
        // A repeated key replaces the earlier value.
        header.put(key, val);
        return this;
    }

    public IoTHttpRequest removeHeader(final String key){
        if(header != null){
            header.remove(key);
        }
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getBearerToken() {
        return bearerToken;
    }

    public METHOD getMethod() {
        return method;
    }

    public String getBody() {
        return body;
    }

    public HashMap<String, String> getFormBody() {
        return formBody;
    }

    /**
     * A null result always means failure. So setSuccessResult(null) leads to onError with whatever
     * error code and message were stored last.
     */
    @Override
    public void run() {
        if(result == null) {
            this.onError(errorCode, errorMsg);
        } else {
            this.onResult(result);
        }
    }

    public void setSuccessResult(final String result) {
        this.result = result;
    }

    /**
     * Clears any earlier success result, so a later run reports the failure.
     */
    public void setFailureResult(final int errorCode, final String errorMsg) {
        this.result = null;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public abstract void onResult(final String response);

    public abstract void onError(final int errorCode, final String errorMsg);
    public HashMap<String, String> getHeader() { return header; }
}
