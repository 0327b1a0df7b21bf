package com.zoho.livechat.android.comm.pex.core;

/**
 * The chat server's services that the transport calls.
 */
public enum ServiceType {
    API
}
