/*
 * Carries a service call as a fixed path and parameter table, plus a method that stays GET until
 * setMethod changes it. The sender reads all three back through the Request getters.
 */
package com.zoho.livechat.android.comm.pex.core.request;

import com.zoho.livechat.android.comm.pex.core.ServiceType;

import java.util.Hashtable;

/**
 * A call to one of the chat server's services, by its path.
 */
public class ApiRequest extends Request {

    private final String path;

    private final Hashtable<String, String> params;

    /**
     * Requests other than GET must call setMethod before they are sent, because getMethod returns
     * this field as it stands.
     */
    private String method = "GET";

    public ApiRequest(ServiceType serviceType, String path, Hashtable<String, String> params) {
        this.path = path;
        this.params = params;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public Hashtable<String, ?> getParams() {
        return params;
    }

}
