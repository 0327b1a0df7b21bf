package com.zoho.livechat.android.comm.pex.core.event;

/**
 * A request that the transport could not hand to its sender.
 */
public class EventException extends RuntimeException {

    public EventException(String message) {
        super(message);
    }

}
