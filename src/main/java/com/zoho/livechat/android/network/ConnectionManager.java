/*
 * Sends chat-server requests as HTTP calls on one shared cached thread pool and hands each outcome
 * to the request's callback. send checks on the caller's thread that the SDK is initialised, then
 * queues perform. perform builds the URL from the base URL and the request path, and puts the
 * parameters in the query for GET or in a form body for any other method. It then calls one
 * callback method, chosen by the status code or by the exception.
 */
package com.zoho.livechat.android.network;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.comm.pex.core.request.Request;
import com.zoho.livechat.android.comm.pex.core.request.RequestError;
import com.zoho.livechat.android.comm.pex.core.request.RequestException;
import com.zoho.livechat.android.comm.pex.core.request.Response;
import com.zoho.livechat.android.comm.pex.core.request.ResponseCallback;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;

import common.util.io.stream.StreamUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's transport to the chat server. It sends requests over HTTP on its executor and reports
 * each answer to the request's callback.
 */
public class ConnectionManager {

    public enum ConnectionState {
        CONNECTED, DISCONNECTED
    }

    /**
     * Created eagerly when the class loads; send reaches the pool through it, so every request
     * shares the same threads.
     */
    private static final ConnectionManager INSTANCE = new ConnectionManager();

    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones; getExecutor
     * hands it out, so other queued work runs on these same threads.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * CONNECTED once the SDK holds the app's configuration from the chat server.
     */
    public static ConnectionState getConnectionState() {
        return LiveChatSdk.getInstance() != null && ChatUtils.getScreenName() != null ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    /**
     * An uninitialised SDK fails here, on the caller's thread, and no callback fires; every later
     * outcome arrives on a pool thread.
     */
    public static void send(Request request) throws RequestException {
        if (LiveChatSdk.getInstance() == null) {
            throw new RequestException("The SDK is not initialised");
        }
        INSTANCE.executor.execute(() -> perform(request));
    }

    private static void perform(Request request) {
        ResponseCallback callback = request.getCallback();
        try {
            // Null parameters give an empty query, so a GET then gets no "?" appended.
            String query = request.getParams() == null ? "" : StreamUtils.toQuery(request.getParams());
            // Any method other than GET, in any letter case, sends its parameters as a form body
            // instead of in the URL.
            boolean inUrl = "GET".equalsIgnoreCase(request.getMethod());
            URL url = new URL(ApiUrls.getBaseUrl() + "/" + request.getPath() + (inUrl && !query.isEmpty() ? "?" + query : ""));
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // Each limit is 30 s; running past it raises SocketTimeoutException, which is reported
            // as onTimeout below.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(request.getMethod().toUpperCase());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // setDoOutput must come before getOutputStream, and the body must be written before
            // getResponseCode, which sends the request.
            if (!inUrl) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                StreamUtils.writeParams(connection.getOutputStream(), request.getParams());
            }
            // Blocks until the server answers; the request is sent even when it has no callback,
            // and the answer is then not read.
            int code = connection.getResponseCode();
            if (callback == null) {
                return;
            }
            // Integer division sorts by class: 204 / 100 = 2 gives onResponse with the body parsed
            // as JSON; 404 / 100 = 4 gives onFailure with the raw error body.
            if (code / 100 == 2) {
                callback.onResponse(new Response(code, JsonParser.parse(StreamUtils.readString(connection.getInputStream()))), true);
            } else {
                callback.onFailure(new RequestError(code, StreamUtils.readString(connection.getErrorStream())));
            }
        } catch (SocketTimeoutException e) {
            if (callback != null) {
                callback.onTimeout(request);
            }
        } catch (IOException e) {
            // A malformed URL, a failed connection or a failed read all land here.
            ChatUtils.logException(e);
            if (callback != null) {
                callback.onRequestNotSent(request);
            }
        }
    }

}
