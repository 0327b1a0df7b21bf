package com.zoho.livechat.android.comm.pex.core.request;

/**
 * Requests that the transport knows by type rather than by path.
 */
public enum RequestType {
    CHATS
}
