package com.zoho.livechat.android.comm.pex.core.request;

/**
 * What ConnectionManager reports about a request it sends.
 */
public interface ResponseCallback {

    void onSuccess(Response response);

    void onRedirect(Response response);

    /** The request did not reach the server. */
    void onRequestNotSent(Request request);

    /** The server refused the request. */
    void onFailure(RequestError requestError);

    /** The server answered with a 2xx status. */
    void onResponse(Response response, boolean primary);

    void onTimeout(Request request);

}
