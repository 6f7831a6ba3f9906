/*
 * Builds Volley JSON requests that carry a bearer token read from the Comms singleton and retry
 * once on timeout. The constructor installs the retry policy, and Volley calls getHeaders when it
 * sends the request.
 */
package com.fenvozo.wiserair_android.comms;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WiserRequest extends JsonObjectRequest {

    /**
     * Initial socket timeout in milliseconds. It is passed to the retry policy as the first
     * attempt's timeout.
     */
    final int TIMEOUT = 30000;

    public WiserRequest(int method, String url, JSONObject jsonRequest,
                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // Allows one retry. Volley's DefaultRetryPolicy adds timeout × multiplier on each retry,
        // so with 1.0 the first try waits 30000 ms and the retry waits 60000 ms.
        this.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 1, 1.0F));
    }

    private String decodeMethod(int method) {
        String requestTypeStr = null;

        switch (method) {
            case -1: // GET-OR-POST
                requestTypeStr = "DEPRECATED_GET_OR_POST";
                break;
            case 0: // GET
                requestTypeStr = "GET";
                break;
            case 1: // POST
                requestTypeStr = "POST";
                break;
            case 2: // PUT
                requestTypeStr = "PUT";
                break;
            case 3: // DELETE
                requestTypeStr = "DELETE";
                break;
            case 4: // HEAD
                requestTypeStr = "HEAD";
                break;
            case 5: // OPTIONS
                requestTypeStr = "OPTIONS";
                break;
            case 6: // TRACE
                requestTypeStr = "TRACE";
                break;
            case 7: //PATCH
                requestTypeStr = "PATCH";
                break;
            default:
                requestTypeStr = null;
                break;
        }

        return requestTypeStr;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<>();
        // The token is read each time headers are requested, not when the request is built. A null
        // token is concatenated as the text "Bearer null".
        headers.put("Authorization",
                "Bearer " + Comms.getObjInstance().getSessionToken());
        return headers;
    }
}
