/*
 * Owns one Volley request queue created from the given context and adds requests to it. Requests
 * can be tagged so that cancelPendingRequests cancels every request with that tag.
 */
package com.galrilia.dialer.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestHandler {

    public final RequestQueue mRequestQueue;

    public RequestHandler(Context ctx) {
        mRequestQueue = Volley.newRequestQueue(ctx);
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

   /**
    * ApiHandler queues all its calls through this method with the tag "tag", matching the tag its
    * cancelAllRequests passes to cancelPendingRequests.
    */
   public  <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    @SuppressWarnings({"SameParameterValue", "unused"})
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null)
            mRequestQueue.cancelAll(tag);
    }
}
