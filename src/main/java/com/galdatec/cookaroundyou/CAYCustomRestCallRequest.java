/*
 * Sends a form-encoded request and turns the reply into a JSONObject. The body is decoded with the
 * charset from the reply headers and parsed on Volley's worker thread. deliverResponse then passes
 * the result to the listener given at construction, and failures go to the error listener handed
 * to the superclass.
 */
package com.galdatec.cookaroundyou;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request under every backend call. The params are sent as form fields and the reply body
 * is parsed as a JSON object; a body that is not JSON goes to the error listener.
 */
public class CAYCustomRestCallRequest extends Request<JSONObject> {

    /**
     * Receives only successful results; every error reaches the error listener stored by the
     * superclass instead.
     */
    private Response.Listener<JSONObject> listener;
    /**
     * Held as given. Volley reads it through getParams when it encodes the request body.
     */
    private Map<String, String> params;

    public CAYCustomRestCallRequest(int method, String url, Map<String, String> params,
                                    Response.Listener<JSONObject> responseListener,
                                    Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = responseListener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset falls back to Volley's default charset when the Content-Type header
            // names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry is built from the reply's headers, so whether and how long Volley
            // caches the reply follows them.
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both a charset the platform lacks and a body that is not a JSON object become a
            // ParseError.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
