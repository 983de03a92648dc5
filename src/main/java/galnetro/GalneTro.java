/*
 * Sends cloud API calls over HTTP one at a time. callHttpRequest either starts a request or queues
 * it behind the one in flight. executeHttpRequest builds an OkHttp request from the request's URL,
 * path, body and headers and runs it on a new thread. processNextRequest then starts the next
 * queued request or marks the handler idle, and results are stored on the request and posted
 * through the platform runnable handler. For API requests, a 401 whose body carries error code
 * 1004 or 401 refreshes the token and retries the same request before the queue moves on.
 */
package galnetro;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.api.IoTApiHandler;
import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.http.IoTApiRequest;
import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTRunnableHandler;
import rogo.iot.module.platform.callback.RequestCallback;

public class GalneTro extends IoTApiHandler {
	private final String LOG_TAG = "IoTApi";
	private final IoTRunnableHandler runnableHandler;

	public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
	
	private CloudAuthHandler apiConfig;
	/**
	 * Requests waiting while another is in flight, taken first-in first-out by processNextRequest
	 * and only touched while holding lock.
	 */
	private LinkedList<IoTHttpRequest> pendingRequests = new LinkedList<>();
	private final Object lock = new Object();
	/**
	 * True only when nothing is in flight. Every execution path must end in processNextRequest,
	 * otherwise this stays false and every later request waits in the queue forever.
	 */
	private boolean ready = true;

	public GalneTro(CloudAuthHandler apiConfig) {
		runnableHandler = IoTPlatform.facRunnableHandler();
		this.apiConfig = apiConfig;
	}

	@Override
	public <T> void callApiGetCloudConfig(String verifyId, String id, Class<T> clazz, RequestCallback<T> cb) {
		callHttpRequest(new CloudConfigGetRequest(verifyId, id, apiConfig.getAppKey(), apiConfig.getAppKeySecret()) {
			@Override
			public void onResult(String data) {
				ILogR.D(LOG_TAG, "callApiGetCloudConfig:success");
				JSONObject jsonObject = new JSONObject(data).getJSONObject("config");
				if(String.class.equals(clazz)) {
					cb.onSuccess((T) jsonObject.toString());
				} else {
					T result = new Gson().fromJson(jsonObject.toString(), clazz);
					cb.onSuccess(result);
				}
			}

			@Override
			public void onError(int errorCode, String errMsg) {
				cb.onFailure(errorCode, errMsg);
			}
		});
	}

	@Override
	public void callApiCreateCloudConfig(String verifyId, int expireIn, String jsonConfig, RequestCallback<String> cb) {
		JSONObject reqBodyJson = new JSONObject();
		reqBodyJson.put("verifyId", verifyId);
		reqBodyJson.put("expireIn", expireIn);
		reqBodyJson.put("config", new JSONObject(jsonConfig));

		callHttpRequest(new GenerateCloudConfigRequest(reqBodyJson.toString()) {
			@Override
			protected void onCodeReceived(String code) {
				cb.onSuccess(code);
			}

			@Override
			public void onError(int errorCode, String errMsg) {
				cb.onFailure(errorCode, errMsg);
			}
		});
	}

	@Override
	public void callApiCreateShareLogin(String verifyId, String locationId, int expireIn, int from, String fromId, HashMap<String, Object> extraParams, RequestCallback<String> cb) {
		callHttpRequest(new ShareLoginTokenRequest() {
			@Override
			protected void onTokenReceived(String token) {
				JSONObject configJson = new JSONObject();
				configJson.put("from", from);
				configJson.put("fromId", fromId);
				configJson.put("rogoApiKey", "default");
				configJson.put("token", token);
				configJson.put("locationId", locationId);
				configJson.put("authApiKey", IoTAuthHandler.instance().getAuthApiKey());
				configJson.put("appKey", apiConfig.getAppKey());
				configJson.put("appSecretKey", apiConfig.getAppKeySecret());
				configJson.put("partnerId", apiConfig.getPartnerId());

				// Extra entries are written after the fixed keys, so an entry named "from" or
				// "token" replaces the value set above.
				if (extraParams != null) {
					for (Map.Entry<String, Object> entry : extraParams.entrySet()) {
						configJson.put(entry.getKey(), entry.getValue());
					}
				}

				JSONObject bodyJson = new JSONObject();
				bodyJson.put("config", configJson);
				bodyJson.put("verifyId", verifyId);
				bodyJson.put("expireIn", expireIn);

				// Goes through callHttpRequest like any other call, so it waits its turn if
				// another request is in flight.
				GalneTro.this.callHttpRequest(new GenerateCloudConfigRequest(bodyJson.toString()) {
					@Override
					protected void onCodeReceived(String code) {
						cb.onSuccess(code);
					}

					@Override
					public void onError(int errorCode, String errMsg) {
						cb.onFailure(errorCode, errMsg);
					}
				});
			}

			@Override
			public void onError(int errorCode, String errMsg) {
				cb.onFailure(errorCode, errMsg);
			}
		});
	}

	@Override
	public void callHttpRequest(IoTHttpRequest request) {
		ILogR.D(LOG_TAG, "executeHttpRequest");
		// The check and the flip of ready happen under one lock, so only one caller starts
		// executing and the rest are appended to the queue.
		synchronized (lock) {
			if (ready) {
				ready = false;
				ILogR.D(LOG_TAG, "is ready for call http request");
				executeHttpRequest(request);
			} else {
				ILogR.D(LOG_TAG, "isnot ready for call http request");
				pendingRequests.add(request);
			}
		}
	}

	@Override
	public void executeHttpRequest(IoTHttpRequest request) {
		ILogR.D(LOG_TAG, "callApiInternal", request.getMethod());
		String reqUrl = request.getUrl();
		String path = request.getPath();
		// URL resolution: a null URL with a path uses ApiPaths.endpointUrl, and a path is always
		// appended, so URL null plus path "/x" gives endpointUrl + "/x"; both null is an error.
		if (reqUrl == null) {
			if (path != null) {
				reqUrl = ApiPaths.endpointUrl;
			} else {
				// The queue is advanced before the error callback because no network call will
				// follow to do it; this error is reported directly on the calling thread, not
				// through runnableHandler.
				processNextRequest();
				request.onError(-1, "url is null");
				return;
			}
		}
		if (path != null) {
			reqUrl = reqUrl + path;
		}
		ILogR.D(LOG_TAG, "executeHttpRequest", reqUrl);

		Request.Builder builder = new Request.Builder();
		try {
			// OkHttp rejects a malformed URL with IllegalArgumentException, reported as error -1.
			builder.url(reqUrl);
		} catch (IllegalArgumentException e) {
			processNextRequest();
			request.onError(-1, e.getMessage());
			return;
		}

		RequestBody body = null;
		// A non-GET request needs a body: the JSON string wins over the form map, and having
		// neither ends the request with an error.
		if (request.getMethod() != IoTHttpRequest.METHOD.GET) {
			if (request.getBody() != null) {
				ILogR.D(LOG_TAG, "callApiInternal:addPostBody");
				body = RequestBody.create(request.getBody(), JSON_MEDIA_TYPE);
			} else if (request.getFormBody() != null) {
				ILogR.D(LOG_TAG, "callApiInternal:addPostForm");
				FormBody.Builder formBody = new FormBody.Builder();
				for (Map.Entry<String, String> entry : request.getFormBody().entrySet()) {
					formBody.add(entry.getKey(), entry.getValue());
				}
				body = formBody.build();
			} else {
				ILogR.D(LOG_TAG, "callApiInternal:body is null");
				processNextRequest();
				request.onError(-1, "body is null");
				return;
			}
			switch (request.getMethod()) {
				case PUT:
					builder.put(body);
					break;
				case POST:
					builder.post(body);
					break;
				case PATCH:
					builder.patch(body);
					break;
				case DELETE:
					builder.delete(body);
					break;
			}
		} else {
			builder.get();
		}

		HashMap<String, String> headers = request.getHeader();
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				builder.addHeader(entry.getKey(), entry.getValue());
				ILogR.D(LOG_TAG, "header", entry.getKey());
			}
		}

		String authToken = request.getBearerToken();
		// API requests get the app key and secret unless the caller already set x-appkey. The
		// bearer token comes from the request, falling back to the current access token; plain
		// requests get Authorization only from their own token.
		if (request instanceof IoTApiRequest) {
			ILogR.D(LOG_TAG, "callApiInternal:isApiRequest");
			if (headers == null || !headers.containsKey("x-appkey")) {
				builder.addHeader("x-appkey", apiConfig.getAppKey());
				builder.addHeader("x-appsecret", apiConfig.getAppKeySecret());
			}

			if (authToken == null) {
				authToken = apiConfig.getCurrentAccessToken();
			}

			if(authToken != null) {
				builder.addHeader("Authorization", "Bearer " + authToken);
			}
		} else {
			ILogR.D(LOG_TAG, "callApiInternal:isHttpRequest");
			if(authToken != null) {
				builder.addHeader("Authorization", "Bearer " + authToken);
			}
		}

		// Each call uses a fresh thread and OkHttpClient, so the caller, possibly holding lock, is
		// not blocked by network I/O.
		new Thread(() -> {
			OkHttpClient client = new OkHttpClient();
			try {
				Response response = client.newCall(builder.build()).execute();
				int code = response.code();
				boolean success = response.isSuccessful();
				String dataString = response.body().string();

				if (success) {
					request.setSuccessResult(dataString);
					runnableHandler.post(request);
					processNextRequest();
				} else {
					ILogR.D(LOG_TAG, "call api return failure", code, dataString);
					// errorCode is preferred over statusCode and stays 0 if neither is present.
					// {"statusCode":401} triggers a refresh, while {"errorCode":1005} fails with
					// code 401 and the raw body.
					if (request instanceof IoTApiRequest && code == 401) {
						JSONObject result = new JSONObject(dataString);
						int errorCode = 0;
						if (result.has("errorCode")) {
							errorCode = result.getInt("errorCode");
						} else if (result.has("statusCode")) {
							errorCode = result.getInt("statusCode");
						}

						if (errorCode == 1004 || errorCode == 401) {
							// Expired token: refresh it and retry the same request
							apiConfig.refreshToken(null, refreshed -> {
								if (refreshed) {
									executeHttpRequest(request);
								} else {
									request.setFailureResult(-1, "refresh token failure");
									runnableHandler.post(request);
									processNextRequest();
								}
							});
						} else {
							request.setFailureResult(code, dataString);
							runnableHandler.post(request);
							processNextRequest();
						}
					} else {
						request.setFailureResult(code, dataString);
						runnableHandler.post(request);
						processNextRequest();
					}
				}
			} catch (Exception e) {
				// Any exception, including I/O errors or a 401 body that is not JSON, fails the
				// request with -1 and still advances the queue.
				ILogR.E(LOG_TAG, "callApiInternalExeception", builder.getUrl$okhttp(), e.getMessage());
				request.setFailureResult(-1, e.getMessage());
				runnableHandler.post(request);
				processNextRequest();
			}
		}).start();
	}

	private void processNextRequest() {
		// The turn passes straight to the next queued request without setting ready, so a
		// concurrent callHttpRequest keeps queueing until the queue is empty.
		synchronized (lock) {
			if (pendingRequests.isEmpty()) {
				ILogR.D(LOG_TAG, "no more next http request");
				ready = true;
			} else {
				ILogR.D(LOG_TAG, "call next http request");
				executeHttpRequest(pendingRequests.removeFirst());
			}
		}
	}
}
