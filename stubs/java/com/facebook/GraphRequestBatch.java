package com.facebook;

/*
 * Stand-in for the Facebook SDK's GraphRequestBatch (com.facebook), part of the Facebook sign-in
 * stand-in. The requests run one after the other on a background thread (see GraphRequest); on the
 * main looper each request's callback is called in turn, then the batch's callbacks.
 */

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GraphRequestBatch {

    public interface Callback {
        void onBatchCompleted(GraphRequestBatch batch);
    }

    private final List<GraphRequest> requests;
    private final List<Callback> callbacks = new ArrayList<>();

    public GraphRequestBatch(Collection<GraphRequest> requests) {
        this.requests = new ArrayList<>(requests);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (GraphRequest request : requests) {
                    request.deliver(request.execute());
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (Callback callback : callbacks) {
                            callback.onBatchCompleted(GraphRequestBatch.this);
                        }
                    }
                });
            }
        }).start();
    }
}
