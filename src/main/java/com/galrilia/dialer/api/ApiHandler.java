/*
 * Builds and queues the app's GET calls to the dialer backend through one shared instance. The
 * constructor fills a single header map with device and build identifiers, and setAuthToken adds
 * or removes a bearer Authorization entry in that same map. Each call method passes that map to
 * its ApiRequest, so a token set later is sent with later requests. Each call method builds the
 * URL from the base address plus a path and query parameters, disables caching and retries, and
 * queues the request under one tag that cancelAllRequests uses.
 */
package com.galrilia.dialer.api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.galrilia.dialer.BuildConfig;
import com.galrilia.dialer.Constants;
import com.galrilia.dialer.api.DTO.JobsDTO;
import com.galrilia.dialer.api.DTO.RecentsResponseDTO;
import com.galrilia.dialer.api.DTO.StatusDTO;
import com.jaredrummler.android.device.DeviceName;

import java.util.HashMap;
import java.util.Map;

public class ApiHandler {

		/**
		 * Failure categories passed to ErrorListener. ApiRequest picks one from the class of the
		 * Volley error.
		 */
		public enum API_ERROR {
			NO_ERROR,
			UNKNOWN,
			NO_CONNECTION,
		  NO_SERVICE,
			AUTH_FAILED,
			CLIENT,
			NETWORK,
			PARSE,
			SERVER,
			TIMEOUT
		}

		public interface ErrorListener {

			/**
			 * errorCode is the HTTP status when the server answered and -1 otherwise. errorMessage
			 * may come from a JSON error body instead of the generic text.
			 */
			void onErrorResponse(API_ERROR error, int errorCode, String errorMessage);
		}

		public interface Listener<T> {

			void onResponse(T response);
		}

		// single instance
		public static ApiHandler mInstance;

		public final RequestHandler mRequestHandler;
		/**
		 * The same map object is handed to every request, so entries changed through setAuthToken
		 * also reach requests that hold it.
		 */
		public final Map<String, String> reqHeaders;

    public ApiHandler(Context context) {
		Log.d("ApiHandler", "ApiHandler instance created");
		mRequestHandler = new RequestHandler(context);

		reqHeaders = new HashMap<String, String>();
		// The device's Settings.Secure ANDROID_ID is sent as the app id header.
		reqHeaders.put("X-app-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		// Formatted as "application id - version name (version code)".
		reqHeaders.put("X-Terminal-Client-Version", String.format("%s - %s (%s)", BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

			Log.i("ApiHandler", "MODELID: " + DeviceName.getDeviceName());

			reqHeaders.put("X-Terminal-Device-Model", DeviceName.getDeviceName());
			reqHeaders.put("X-Terminal-Device-Version", Build.VERSION.RELEASE);
			reqHeaders.put("X-platform-id","android");
	}

	public final Uri buildAPIRequestUri(String path, Map<String, String> queryParams) {
			// A dialer.api.url system property overrides the built-in base URL. The path is
			// appended as plain text, e.g. check_call's "/recents" directly follows the base.
			Uri.Builder builder = Uri.parse(System.getProperty("dialer.api.url", Constants.API_BASE_URL) + path).buildUpon();

			// appendQueryParameter encodes each key and value. Since the map is a HashMap,
			// parameters can appear in any order.
			for (Map.Entry<String, String> param : queryParams.entrySet())
				builder.appendQueryParameter(param.getKey(), param.getValue());

			return builder.build();
	}

	/**
	 * Synchronized so that concurrent first calls create only one handler. Later calls ignore
	 * their context and return the first instance.
	 */
	public static synchronized ApiHandler getInstance(Context context) {
			if (mInstance == null) {
					mInstance = new ApiHandler(context);
			}

			return mInstance;
	}

	public void cancelAllRequests() {
			// Every call method here queues under this same "tag", so this cancels all pending
			// requests this handler queued.
			mRequestHandler.cancelPendingRequests("tag");
	}

	public void check_call(String number, String client_number, Listener<RecentsResponseDTO> listener, ErrorListener errListener) {
			Map<String, String> queryParams = new HashMap<>();
			queryParams.put("calling", number);
			queryParams.put("called", client_number);

			Uri uri = buildAPIRequestUri("/recents", queryParams);
			String url = uri.toString();
			Log.d("ApiHandler", "Making request to: " + url);

			ApiRequest<RecentsResponseDTO> request = new ApiRequest<>(url, RecentsResponseDTO.class, listener, errListener, reqHeaders);
			configureRequest(request);

			mRequestHandler.addToRequestQueue(request, "tag");
	}

	public final void configureRequest(Request<?> request)
	{
			// No caching, and the policy has Volley's default timeout, 0 retries and 0 backoff, so
			// each call is sent once and a stalled one ends in a timeout.
			request.setShouldCache(false).setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
	}

	public void get_job(String phone, Listener<JobsDTO> listener, ErrorListener errListener) {
			Map<String, String> queryParams = new HashMap<>();
			queryParams.put("phone", phone);

			Uri uri = buildAPIRequestUri(Constants.API_JOBS_URL, queryParams);
			logUrl(uri);

			ApiRequest<JobsDTO> request = new ApiRequest<>(uri.toString(), JobsDTO.class, listener, errListener, reqHeaders);
			configureRequest(request);

			mRequestHandler.addToRequestQueue(request, "tag");
	}

	public void get_status(String phone, Listener<StatusDTO> listener, ErrorListener errListener) {
			Map<String, String> queryParams = new HashMap<>();
			queryParams.put("phone", phone);

			Uri uri = buildAPIRequestUri(Constants.API_STATUS_URL, queryParams);
			logUrl(uri);

			ApiRequest<StatusDTO> request = new ApiRequest<>(uri.toString(), StatusDTO.class, listener, errListener, reqHeaders);
			configureRequest(request);

			mRequestHandler.addToRequestQueue(request, "tag");
	}

	/**
	 * True from a setAuthToken call with a non-empty token until one with an empty or null token.
	 */
	public boolean hasAuthToken()
	{
			return reqHeaders.containsKey("Authorization");
	}

	public final void logUrl(Uri uri)
	{
			Log.d("ApiHandler", "Making request to: " + uri.toString());
	}

	public void setAuthToken(String authToken) {
			Log.d("ApiHandler", "Auth Token changed");
			// An empty or null token removes the header, so later requests go out without
			// Authorization.
			if (!TextUtils.isEmpty(authToken))
					reqHeaders.put("Authorization", "Bearer " + authToken);
			else
					reqHeaders.remove("Authorization");
	}

}
