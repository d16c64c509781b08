package com.galdatec.cookaroundyou;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.JSONObject;

/**
 * Static helpers that send POST requests whose responses are JSON objects.
 */
public class CAYRestCallManager {

    /** One queue, with its dispatcher threads, serves every request of the app. */
    private static RequestQueue requestQueue;

    public static void PostRequestWithUserParams (
            Context ctx, String url,
            Map<String, String> params,
            Response.Listener<JSONObject> successListener,
            Response.ErrorListener errorListener)
    {
        // The path is appended with no separator. For example, url "orders" becomes baseURL
        // followed directly by "orders".
        String urlEndpoint = CAYUtil.GetInstance().baseURL +url;
        PostRequest(ctx, urlEndpoint, params, successListener, errorListener);
    }

    public static void PostRequest (
            Context ctx, String url,
            Map<String, String> params,
            Response.Listener<JSONObject> successListener,
            Response.ErrorListener errorListener)
    {
        // The queue is built on the first call, from the application's context so that it holds
        // no screen.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        CAYCustomRestCallRequest jsonObjRequest = new CAYCustomRestCallRequest(
                Request.Method.POST,
                url, params, successListener, errorListener);

        // Adding request to request queue
        requestQueue.add(jsonObjRequest);
    }

}
