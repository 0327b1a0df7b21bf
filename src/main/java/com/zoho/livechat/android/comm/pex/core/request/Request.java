package com.zoho.livechat.android.comm.pex.core.request;

import java.util.Hashtable;

/**
 * A request to the chat server that ConnectionManager sends: its path below the server's
 * address, its method, its parameters (query for GET, form body otherwise) and headers.
 */
public abstract class Request {

    private ResponseCallback callback;

    private final Hashtable<String, String> headers = new Hashtable<>();

    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    public ResponseCallback getCallback() {
        return callback;
    }

    /**
     * A null value leaves the header out.
     */
    public void addHeader(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }

    public Hashtable<String, String> getHeaders() {
        return headers;
    }

    public abstract String getPath();

    public abstract String getMethod();

    public abstract Hashtable<String, ?> getParams();

}
