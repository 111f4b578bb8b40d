/*
 * Callback that receives the finished request; the reply is in its response field.
 */
package de.belrivex.zombiewars.network;

public interface NetworkResponse {
    public void onResponse(CustomJsonRequest response);
}
