/*
 * Base for most calls: it posts to ENDPOINT plus the given path, with a createJO body that adds
 * the session key and server, and sets the NetworkResponse listener. The second constructor
 * replaces the application error listener with a caller-supplied one.
 */
package de.belrivex.zombiewars.network;

import com.android.volley.Request;
import com.android.volley.Response;

import de.belrivex.zombiewars.ZombieWarsApplication;

public class SecuredRequest extends CustomJsonRequest {
    public SecuredRequest(String url, NetworkResponse listener, String... jsonArgs) {
        super(Request.Method.POST, ZombieWarsApplication.ENDPOINT + url, createJO(jsonArgs), ZombieWarsApplication.getInstance());
        this.listener = listener;
    }

    public SecuredRequest(String url, NetworkResponse listener, Response.ErrorListener errorListener, String... jsonArgs) {
        super(Request.Method.POST, ZombieWarsApplication.ENDPOINT + url, createJO(jsonArgs), errorListener);
        this.listener = listener;
    }
}
