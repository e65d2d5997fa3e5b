/*
 * A Volley JSON request that sends custom headers, decodes a successful body into a given class
 * with Gson, and turns any failure into an API_ERROR category, an HTTP status and a message for
 * the app's ErrorListener. The main constructor holds the error translation. The other
 * constructors delegate to it: they serialize a body object with Gson, default to GET with an
 * empty body, or supply an empty header map. Some also set muteRequest, so that
 * parseNetworkResponse only checks for a 2xx status and delivers null. getHeaders returns the
 * supplied map instead of Volley's defaults whenever one is given.
 */
package com.galrilia.dialer.api;

import static com.galrilia.dialer.Constants.LOG_TAG;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.galrilia.dialer.api.ApiHandler.API_ERROR;
import com.galrilia.dialer.api.ApiHandler.ErrorListener;
import com.galrilia.dialer.api.ApiHandler.Listener;
import com.galrilia.dialer.api.DTO.MessageDTO;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

public class ApiRequest<T> extends JsonRequest<T> {

  /**
   * Used only for parsing responses; the error path and the body-serializing constructors create
   * their own Gson.
   */
  public final Gson gson = new Gson();
  public final Class<T> clazz;
  /**
   * Returned as-is by getHeaders; when null, Volley's default headers are used instead.
   */
  public final Map<String, String> customHeaders;

  // do not parse response, just check if server status is 2XX, set via constructor
  public boolean muteRequest = false;

  /**
   * The app's listener is adapted to Volley's listener by method reference. The error lambda
   * captures url, requestBody and customHeaders for its log lines.
   */
  public ApiRequest(int method, Class<T> clazz, String url, String requestBody, final Listener<T> listener,
      final ErrorListener errorListener, final Map<String, String> customHeaders)
  {
    super(method, url,
        requestBody,
        listener::onResponse,
        volleyError -> {
          Log.i(LOG_TAG, "Volley Error: " + volleyError.toString());
          // Only header names are logged, so the Authorization value is not written to the log.
          Log.d(LOG_TAG, "Request Error: url=" + url + " body=" + requestBody + " headers=" + (customHeaders != null ? customHeaders.keySet() : null));

          // Catch generic Volley Errors
          API_ERROR errCode;
          String errMsg = null;

          // Checks run from subclass to superclass where Volley nests them. NoConnectionError is
          // tested before NetworkError, and ClientError before ServerError, so a 4xx ClientError
          // is reported as CLIENT rather than SERVER.
          if (volleyError instanceof TimeoutError)
          {
            errCode = API_ERROR.TIMEOUT;
            errMsg = "Server Timeout";
          }
          else if (volleyError instanceof NoConnectionError)
          {
            Log.i(LOG_TAG, "Cause: " + volleyError.getCause().toString());
            // A ConnectException cause, meaning the host refused the connection, maps to
            // NO_SERVICE. Any other cause, such as a failed host lookup, maps to NO_CONNECTION.
            if (volleyError.getCause() instanceof ConnectException) {
              errCode = API_ERROR.NO_SERVICE;
              errMsg = "No Service Conn";
            }
            else {
              errCode = API_ERROR.NO_CONNECTION;
              errMsg = "No Internet";
            }
          }
          else if (volleyError instanceof ClientError)
          {
            errCode = API_ERROR.CLIENT;
            errMsg = "Client Error";
          }
          else if (volleyError instanceof NetworkError)
          {
            errCode = API_ERROR.NETWORK;
            errMsg = "Network Error";
          }
          else if (volleyError instanceof AuthFailureError)
          {
            errCode = API_ERROR.AUTH_FAILED;
            errMsg = "Authentication Failure";
          }
          else if (volleyError instanceof ServerError)
          {
            errCode = API_ERROR.SERVER;
            errMsg = "Server Error";
          }
          else if (volleyError instanceof ParseError)
          {
            errCode = API_ERROR.PARSE;
            errMsg = "Parse Error";
          }
          else
          {
            errCode = API_ERROR.UNKNOWN;
            errMsg = volleyError.toString();
          }

          // Stays -1 when no HTTP response arrived, for example on a timeout or with no
          // connection.
          int serverErrorCode = -1;
          if (volleyError.networkResponse != null)
          {
            serverErrorCode = volleyError.networkResponse.statusCode;
            // Only a body whose Content-Type starts with application/json is read for a server
            // message.
            if (volleyError.networkResponse.headers.containsKey("Content-Type") && volleyError.networkResponse.headers.get("Content-Type").startsWith("application/json"))
            {
              try
              {
                // if the error was returned in the JSON data, use that as the message instead (it could be more specific)
                Log.d(LOG_TAG, "JSON ERROR: " + new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers)));

                // Decoded with the charset from the response headers. A non-empty message then
                // replaces the generic text, e.g. "Server Error" becomes the server's own wording.
                MessageDTO messageDTO = new Gson().fromJson(new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers)),
                    new MessageTypeToken().getType());

                if (messageDTO != null && !TextUtils.isEmpty(messageDTO.getMessage()))
                  errMsg = messageDTO.getMessage();
              }
              catch (Exception e)
              {
                // Any failure while reading the body is swallowed, so the generic message is still
                // delivered.
                Log.d(LOG_TAG, "Cannot get server error: " + e.getMessage());
              }
            }
          }

          // Reached once per failure with the category, the status (or -1) and the chosen message.
          errorListener.onErrorResponse(errCode, serverErrorCode, errMsg);
        });

    this.clazz = clazz;
    this.customHeaders = customHeaders;
  }

  // constructor for automatic parsing of JSON to objects
  public ApiRequest(int method, String url, Class<T> clazz, Object postBodyObject,
                    final Listener<T> listener, final ErrorListener errorListener, final Map<String, String> customHeaders) {
    // Gson serializes a null postBodyObject as the text "null", which becomes the request body.
    this(method, clazz,
        url,
        new Gson().toJson(postBodyObject),
        listener, errorListener, customHeaders);
  }

  public ApiRequest(int method, String url, Class<T> clazz, Object postBodyObject,
                    final Listener<T> listener, final ErrorListener errorListener) {
    this(method, clazz,
        url,
        new Gson().toJson(postBodyObject),
        listener, errorListener, new HashMap<>());
  }

  public ApiRequest(int method, String url, Class<T> clazz, String postBody,
                    final Listener<T> listener, final ErrorListener errorListener) {
    this(method, clazz, url, postBody, listener, errorListener, new HashMap<>());
  }

  public ApiRequest(String url, Class<T> clazz, final Listener<T> listener, final ErrorListener errorListener) {
    // Delegates through the String-body constructor, which supplies an empty header map.
    // getHeaders then returns that empty map rather than Volley's defaults.
    this(Request.Method.GET, url, clazz, "", listener, errorListener);
  }

  public ApiRequest(String url, Class<T> clazz, final Listener<T> listener, final ErrorListener errorListener, final Map<String, String> customHeaders) {
    this(Request.Method.GET, clazz, url, "", listener, errorListener, customHeaders);
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    // Any non-null map replaces Volley's headers. JsonRequest supplies the body content type
    // through getBodyContentType, not through this map.
    return (customHeaders == null) ? super.getHeaders() : customHeaders;
  }

  /**
   * In mute mode, a 200–299 status succeeds with a null result; any other status falls through to
   * the final error. Otherwise the body is decoded into clazz using the response charset. Encoding
   * and JSON syntax failures become a ParseError, and a null body also falls through.
   */
  @Override
  public Response<T> parseNetworkResponse(NetworkResponse response)
  {
    // skip response parsing?
    if (muteRequest)
    {
      // check in range 200 - 299
      if (response.statusCode >= 200 && response.statusCode <= 299)
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }
    else
    {
      // Gson returns null for an empty body string, so an empty successful body reaches the
      // listener as null.
      try
      {
        if (response.data != null)
        {
          String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
          return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        }
      }
      catch (UnsupportedEncodingException e)
      {
        return Response.error(new ParseError(e));
      }
      catch (JsonSyntaxException e)
      {
        return Response.error(new ParseError(e));
      }
    }

    // This VolleyError carries the response, so the error lambda reports its status code instead
    // of -1.
    return Response.error(new VolleyError(response));
  }

  public ApiRequest(int method, String url, Class<T> clazz, Object postBodyObject,
                    final Listener<T> listener, final ErrorListener errorListener, boolean muteRequest) {
    this(method, clazz,
        url,
        new Gson().toJson(postBodyObject),
        listener, errorListener, new HashMap<>());

    // Set after delegation because this() must come first. The flag is only read in
    // parseNetworkResponse, which runs after the request is queued.
    this.muteRequest = muteRequest;
  }

  public ApiRequest(int method, String url, Class<T> clazz, String postBody,
                    final Listener<T> listener, final ErrorListener errorListener, boolean muteRequest) {
    this(method, clazz, url, postBody, listener, errorListener, new HashMap<>());

    this.muteRequest = muteRequest;
  }

  public ApiRequest(int method, String url, Class<T> clazz, Object postBodyObject,
                    final Listener<T> listener, final ErrorListener errorListener, final Map<String, String> customHeaders,
                    boolean muteRequest) {
    this(method, clazz,
            url,
            new Gson().toJson(postBodyObject),
            listener, errorListener, customHeaders);

    this.muteRequest = muteRequest;
  }
}
