/*
 * Sends a CHATS-type request carrying a string of chat ids through ConnectionManager, with this
 * object as its callback. Every callback body is empty, so no outcome of the request causes any
 * action here.
 */
package com.zoho.livechat.android.network;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.comm.pex.core.request.ChatsRequest;
import com.zoho.livechat.android.comm.pex.core.request.Request;
import com.zoho.livechat.android.comm.pex.core.request.RequestError;
import com.zoho.livechat.android.comm.pex.core.request.RequestException;
import com.zoho.livechat.android.comm.pex.core.request.RequestType;
import com.zoho.livechat.android.comm.pex.core.request.Response;
import com.zoho.livechat.android.comm.pex.core.request.ResponseCallback;

import java.util.Hashtable;

public class ChatIdsRequester implements ResponseCallback {

    @Override
    public void onSuccess(Response response) {
    }

    @Override
    public void onRedirect(Response response) {

    }

    @Override
    public void onRequestNotSent(Request request) {

    }

    @Override
    public void onFailure(RequestError requestError) {

    }

    @Override
    public void onResponse(Response response, boolean primary) {

    }

    @Override
    public void onTimeout(Request request) {

    }

    /**
     * The ids string is passed unchanged as the chids parameter, with no parsing or checks here. A
     * RequestException from send is logged and not rethrown.
     */
    public void requestChatIds(String ids) {
        Hashtable<String, Object> param = new Hashtable<>();
        param.put("chids", ids);
        Request chatIdsRequest = new ChatsRequest(RequestType.CHATS, param);
        chatIdsRequest.setCallback(this);
        try {
            ConnectionManager.send(chatIdsRequest);
        } catch (RequestException e) {
            ChatUtils.log(e + "");
        }
    }
}
