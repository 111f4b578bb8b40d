/*
 * Volley RequestQueue that counts requests in flight. add increments an atomic counter, and the
 * finished-listener that each constructor registers on the queue itself decrements it, so isEmpty
 * reports whether every added request has finished.
 */
package de.belrivex.zombiewars.network;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ResponseDelivery;

import java.util.concurrent.atomic.AtomicInteger;

public class MyRequestQueue extends RequestQueue implements RequestQueue.RequestFinishedListener<Object> {
    protected AtomicInteger openRequests = new AtomicInteger(0);

    public MyRequestQueue(Cache cache, Network network) {
        super(cache, network);
        // Each constructor registers the queue as its own finished-listener; without this the
        // counter would only grow.
        addRequestFinishedListener(this);
    }

    public MyRequestQueue(Cache cache, Network network, int threadPoolSize) {
        super(cache, network, threadPoolSize);
        addRequestFinishedListener(this);
    }

    public MyRequestQueue(Cache cache, Network network, int threadPoolSize, ResponseDelivery delivery) {
        super(cache, network, threadPoolSize, delivery);
        addRequestFinishedListener(this);
    }

    public boolean isEmpty() {
        return openRequests.get() == 0;
    }

    @Override
    public void onRequestFinished(Request<Object> request) {
        openRequests.decrementAndGet();
    }

    @Override
    public <T> Request<T> add(Request<T> request) {
        // Counted before super.add, so a request that finishes quickly cannot decrement first and
        // leave the count briefly negative.
        openRequests.incrementAndGet();
        return super.add(request);
    }
}
