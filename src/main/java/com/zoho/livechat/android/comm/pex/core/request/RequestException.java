package com.zoho.livechat.android.comm.pex.core.request;

/**
 * A request that could not be sent, such as one made before the SDK was initialised.
 */
public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }

}
