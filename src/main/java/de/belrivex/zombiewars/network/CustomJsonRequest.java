/*
 * Base POST request built on Volley's JsonObjectRequest, with caching turned off. Instead of using
 * a Volley success listener, it stores the parsed reply in the public response field and passes
 * itself to the NetworkResponse listener. createJO builds the bodies of its subclasses from
 * key/value pairs plus the stored session key and server.
 */
package de.belrivex.zombiewars.network;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.ZombieWarsApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonRequest extends JsonObjectRequest implements Response.Listener<JSONObject> {
    protected NetworkResponse listener = null;

    public JSONObject response;

    private Request.Priority mPriority;

    public CustomJsonRequest(int method, String url, JSONObject jsonRequest, Response.ErrorListener errListener) {
        // The Volley success listener is null; replies reach the caller through the
        // deliverResponse override below.
        super(method, url, jsonRequest, null, errListener);
        setShouldCache(false);
        if (ZombieWars.doDebug) {
            Log.i("ZombieWars", "Calling " + url + " with " + jsonRequest.toString());
        }
    }

    public void setPriority(Request.Priority priority) {
        this.mPriority = priority;
    }

    @Override
    public Request.Priority getPriority() {
        // Without setPriority, the request reports NORMAL.
        return mPriority == null ? Request.Priority.NORMAL : mPriority;
    }

    // Builds the request body from alternating key/value arguments plus session key and server.
    protected static JSONObject createJO(String... jsonArgs) {
        JSONObject json = new JSONObject();
        // With an odd argument count the last key is dropped: five arguments give two pairs, and
        // jsonArgs[4] is never put.
        for (int i = 0; i < jsonArgs.length / 2; i++) {
            try {
                json.put(jsonArgs[i * 2], jsonArgs[i * 2 + 1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // Put after the caller's pairs, so a caller key named sessionkey or server is
            // overwritten.
            json.put("sessionkey", ZombieWarsApplication.getInstance().sessionkey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("server", ZombieWarsApplication.getInstance().server);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Set before the listener runs, because listeners read the reply through the request
        // passed to them.
        this.response = response;
        if (null != listener) {
            listener.onResponse(this);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        this.response = response;
        if (null != listener) {
            listener.onResponse(this);
        }
    }
}
