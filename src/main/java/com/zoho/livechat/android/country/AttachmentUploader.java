/*
 * Sends one chat attachment as a multipart/form-data POST on its own thread and keeps the
 * message's stored status in step with the outcome. run opens the connection and marks the message
 * in progress. It then computes the exact body length with totalBodyLength and fixes the stream to
 * that length. writeFileParts writes the text fields and the file part, and the file copy reports
 * progress to the listener UploadManager holds and stops once UploadManager no longer lists the
 * path. The response code decides between SENT and FAILURE, and every exit ends in closeStreams.
 */
package com.zoho.livechat.android.country;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.model.MessageAttachment;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.settings.UiUtils;

import common.util.io.stream.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.CharBuffer;

import javax.net.ssl.HttpsURLConnection;

/**
 * One instance serves one upload. run sets contentType and requestOutput, and the helpers read
 * them, so contentType must be set before totalBodyLength and writeFileParts run.
 */
class AttachmentUploader extends Thread {
    private ChatItem conversation;
    private MessageAttachment attachment;
    private ChatMessage message;
    private boolean appLogs = false;
    private String filePath;
    private String userAgent = "LiveDesk/1.1(" + UiUtils.getDeviceModel().trim() + ";" + UiUtils.getOsVersion().trim() + ")";
    /**
     * The boundary is the current time in milliseconds between two SwA markers, and the same value
     * goes into the Content-Type header and every part.
     */
    private String boundary = "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";
    private String contentType;
    /**
     * Filled only by writeHeader; with a capacity of 1024 chars, a longer total makes put throw
     * BufferOverflowException.
     */
    private CharBuffer headerBuffer = CharBuffer.allocate(1024);
    private FileInputStream fileInput = null;
    private Socket socket = null;
    private InputStream responseInput = null;
    private OutputStream requestOutput = null;

    public AttachmentUploader(String filePath, ChatMessage message, boolean appLogs, ChatItem conversation, boolean show) {
        this.filePath = filePath;
        this.message = message;
        this.appLogs = appLogs;
        this.conversation = conversation;
        attachment = message.getAttachment();
    }

    /**
     * Writes the fields in a fixed order, then the file part. The field set and the appLogs
     * condition must match totalBodyLength, because one byte more or less than the declared length
     * makes the fixed-length stream fail. session_id and sid both carry the anonymous id, and
     * spaces in the file name become underscores.
     */
    private void writeFileParts() throws Exception {
        writeFormField("client_message_id", message.getMessageId(), requestOutput, boundary);
        writeFormField("session_id", ChatUtils.getAnnonId(), requestOutput, boundary);
        writeFormField("sender", message.getSender(), requestOutput, boundary);
        writeFormField("chid", message.getChatId(), requestOutput, boundary);
        writeFormField("mod", "att", requestOutput, boundary);
        writeFormField("msgid", message.getMessageId(), requestOutput, boundary);
        writeFormField("sid", ChatUtils.getAnnonId(), requestOutput, boundary);
        if (appLogs) {
            writeFormField("filetype", "applogs", requestOutput, boundary);
        }
        writeFormField("visitorid", ChatUtils.getVisitorId(message.getChatId()), requestOutput, boundary);
        writeFormField("dname", message.getDisplayName(), requestOutput, boundary);
        File file = new File(this.filePath);
        // Kept in a field so closeStreams can close it whether the copy finishes or throws.
        fileInput = new FileInputStream(file);
        writeFilePart((int) file.length(), this.attachment.getFileName().replace(' ', '_'), fileInput, requestOutput, boundary, contentType);
    }

    private void writeHeader(String key, String value) {
        headerBuffer.put(key);
        headerBuffer.put(": ");
        headerBuffer.put(value);
        headerBuffer.put("\r\n");
    }
    /**
     * All closes share one try, so an exception from one skips the closes after it; the exception
     * is logged, not thrown. After a response, run has already cleared requestOutput, so it is not
     * flushed here.
     */
    private void closeStreams() {
        try {
            if (responseInput != null) {
                responseInput.close();
                responseInput = null;
            }
            if (fileInput != null) {
                fileInput.close();
                fileInput = null;
            }
            if (requestOutput != null) {
                requestOutput.flush();
                requestOutput.close();
                requestOutput = null;
            }
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }
    /**
     * Copies the file in 4096-byte chunks. Before each write it checks that UploadManager still
     * lists filePath; once the path is finished elsewhere, the thrown exception reaches run, which
     * marks the message FAILURE. After the data it writes the CRLF and the closing boundary that
     * fileHeaderLength counted.
     */
    private void writeFileContent(int length, FileInputStream fileInput, OutputStream requestOutput) throws Exception {
        byte[] buffer = new byte[4096];
        int bytesRead = 0;
        int totalWritten = 0;
        boolean isUpdated = false;
        int progressCount = 1;
        // Progress is reported in 20 steps of the file length
        while ((bytesRead = fileInput.read(buffer)) != -1) {
            if (!UploadManager.getInstance().isUploading(filePath)) {
                throw new Exception("upload cancelled");
            }
            requestOutput.write(buffer, 0, bytesRead);
            requestOutput.flush();
            totalWritten += bytesRead;
            // A step advances once the running total reaches length*progressCount/20, computed in
            // long so the product cannot overflow int. A report is posted only for a step above 1
            // whose bound the total has not passed, and only once per step. Example: length 100000
            // gives 5000 per step; totals 8192, 12288, 16384 and 20480 move the step to 5, then
            // 24576 is within 25000, so onProgress(5, 20) is posted.
            if (progressCount != 1 && totalWritten <= (long) length * progressCount / 20 && !isUpdated) {
                if (UploadManager.getInstance().getListener(filePath) != null) {
                    final int current = progressCount;
                    // The callback runs on the main thread and looks the listener up again, since
                    // the entry can vanish between posting and running. A listener exception marks
                    // the message FAILURE while the copy goes on.
                    LiveChatSdk.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (UploadManager.getInstance().getListener(filePath) != null) {
                                    UploadManager.getInstance().getListener(filePath).onProgress(current, 20);
                                }
                            } catch (Exception e) {
                                ChatUtils.logException(e);
                                updateMessageStatus(message.getMessageId(), MessageContract.MessageStatus.FAILURE);
                            }
                        }
                    });
                }
                isUpdated = true;
            } else if (totalWritten >= (long) length * progressCount / 20) {
                progressCount++;
                isUpdated = false;
            }
        }
        requestOutput.write("\r\n".getBytes());
        requestOutput.write(("--" + boundary + "--").getBytes());
        requestOutput.flush();
    }

    /**
     * Counts the file part's header plus the CRLF and closing boundary that writeFileContent
     * writes after the data, but not the data, which run adds as file.length(). Only the
     * content-disposition line is measured in UTF-8 bytes, as writeFilePart encodes it, so a
     * non-ASCII name counts by its encoded size. Without UTF-8 support that line would be left out
     * of the count.
     */
    private int fileHeaderLength(String fileName, String boundary, String contentType) {
        int length = 0;
        length += ("--" + boundary + "\r\n").length();
        try {
            length += ("content-disposition:form-data;" + "name=\"" + "file" + "\";filename=\"" + fileName + "\"\r\n").getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            ChatUtils.logException(e);
        }
        // Counted in the opposite order to writeFilePart's two lines, which leaves the sum the
        // same.
        length += ("Content-Type:" + contentType + "\r\n").length();
        length += "Content-Transfer-Encoding: binary\r\n".length();
        length += "\r\n".length();
        length += "\r\n".length();
        length += ("--" + boundary + "--").length();
        return length;
    }

    /**
     * Counts the same text that writeFormField writes. The value is counted in the bytes that
     * writeFormField writes for it.
     */
    private int fieldLength(String name, String value, String boundary) {
        int length = 0;
        length += ("--" + boundary + "\r\n").length();
        // The name is counted in chars but written with the default charset; the two agree for
        // ASCII names like the fixed ones passed here.
        length += ("content-disposition:form-data; name=\"" + name + "\"\r\n").length();
        length += "Content-Type:text/plain;charset=UTF-8\r\n".length();
        length += "Content-Transfer-Encoding: 8bit\r\n".length();
        length += "\r\n".length();
        length += value.getBytes().length;
        length += "\r\n".length();
        return length;
    }
    /**
     * Sums everything run sends except the file's bytes. filetype is counted before sid but
     * written after it, which does not change the total. getAnnonId and getVisitorId are called
     * again in writeFileParts and must return the same values there for the counts to hold.
     */
    private int totalBodyLength() {
        int length = 0;
        length += fieldLength("client_message_id", message.getMessageId(), boundary);
        length += fieldLength("session_id", ChatUtils.getAnnonId(), boundary);
        length += fieldLength("sender", message.getSender(), boundary);
        length += fieldLength("chid", message.getChatId(), boundary);
        length += fieldLength("mod", "att", boundary);
        length += fieldLength("msgid", message.getMessageId(), boundary);
        if (appLogs) {
            length += fieldLength("filetype", "applogs", boundary);
        }
        length += fieldLength("sid", ChatUtils.getAnnonId(), boundary);
        length += fieldLength("visitorid", ChatUtils.getVisitorId(message.getChatId()), boundary);
        length += fieldLength("dname", message.getDisplayName(), boundary);
        // A null contentType becomes the text null both here and in writeFilePart, so the count
        // still matches.
        length += fileHeaderLength(attachment.getFileName().replace(' ', '_'), boundary, contentType);
        return length;
    }

    /**
     * Sets STATUS on the row whose MSGID matches, then broadcasts refreshchat for the
     * conversation's chat id. It is called from the upload thread and from the main-thread
     * progress callback.
     */
    private void updateMessageStatus(String messageId, MessageContract.MessageStatus status) {

        ContentResolver contentResolver = LiveChatSdk.getInstance().getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("STATUS", status.getValue());
        contentResolver.update(MessageContract.ConversationTableUri.CONTENT_URI, values, "MSGID=?", new String[]{messageId});

        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refreshchat");
        intent.putExtra("chid", conversation.getChatId());
        LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(intent);
    }

    private void writeFilePart(int length, String fileName, FileInputStream fileInput, OutputStream requestOutput, String boundary, String contentType) throws Exception {
        requestOutput.write(("--" + boundary + "\r\n").getBytes());
        // Only this header line is encoded as UTF-8, so the file name's bytes match what
        // fileHeaderLength counted.
        requestOutput.write(("content-disposition:form-data;" + "name=\"" + "file" + "\";filename=\"" + fileName + "\"\r\n").getBytes("UTF-8"));
        requestOutput.write("Content-Transfer-Encoding: binary\r\n".getBytes());
        requestOutput.write(("Content-Type:" + contentType + "\r\n").getBytes());
        requestOutput.write("\r\n".getBytes());
        writeFileContent(length, fileInput, requestOutput);
    }

    private void writeFormField(String name, String value, OutputStream requestOutput, String boundary) throws IOException {
        requestOutput.write(("--" + boundary + "\r\n").getBytes());
        requestOutput.write(("content-disposition:form-data; name=\"" + name + "\"\r\n").getBytes());
        requestOutput.write("Content-Type:text/plain;charset=UTF-8\r\n".getBytes());
        requestOutput.write("Content-Transfer-Encoding: 8bit\r\n".getBytes());
        requestOutput.write("\r\n".getBytes());
        requestOutput.write(value.getBytes());
        requestOutput.write("\r\n".getBytes());
        requestOutput.flush();
    }

    @Override
    public void run() {
        try {

            // The path takes the screen name and the conversation id; the base URL also goes into
            // the Origin header.
            String url = ApiUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/messages", ChatUtils.getScreenName(), conversation.getConversationId());

            ChatUtils.log("Conversation SendMessage | API call");

            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            conn.setRequestProperty("X-SIQ-Channel", "android");
            conn.setRequestProperty("X-Pex-Agent", UiUtils.getPexAgent());
            conn.setRequestProperty("X-Mobilisten-Version-Name", ChatUtils.getVersionName());
            conn.setRequestProperty("X-Mobilisten-Platform", ChatUtils.getPlatform());
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("user-agent", this.userAgent);
            conn.setRequestProperty("Host", ApiUrls.getHost());
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Origin", ApiUrls.getBaseUrl());

            // Marked before the length is computed, so any later failure moves the message from
            // ONPROGRESS to FAILURE in the catch.
            updateMessageStatus(message.getMessageId(), MessageContract.MessageStatus.ONPROGRESS);

            File file = new File(filePath);
            // Guessed from the file name's extension; an unknown extension gives null.
            contentType = HttpsURLConnection.getFileNameMap().getContentTypeFor(file.getName());
            // Example: if the fields and file headers come to 1500 bytes and the file is 20000
            // bytes, 21500 is declared, and exactly that many bytes must be written.
            int totalLength = totalBodyLength() + (int) file.length();
            // This only fills headerBuffer; the connection's own length comes from
            // setFixedLengthStreamingMode below.
            writeHeader("Content-Length", String.valueOf(totalLength));

            conn.setDoOutput(true);
            // The body goes out as it is written, so the progress and a cancel follow the upload.
            conn.setFixedLengthStreamingMode(totalLength);
            conn.setRequestMethod("POST");
            requestOutput = conn.getOutputStream();

            writeFileParts();
            // Completes the request and blocks until the server answers.
            int statusCode = conn.getResponseCode();
            // The upload has ended: the same path may be sent again. The connection has closed the
            // request's stream.
            UploadManager.getInstance().finishUpload(filePath);
            requestOutput = null;
            String response = null;

            ChatUtils.log("Conversation SendMessage | status code: " + statusCode);
            // Only 204 counts as success; any other code, 200 included, marks FAILURE and reads
            // the error stream.
            if (statusCode == 204) {
                response = StreamUtils.readString(conn.getInputStream());

                updateMessageStatus(message.getMessageId(), MessageContract.MessageStatus.SENT);

                // The stored row is read back. If a delivery update already marked it DELIVERED,
                // it is left alone; otherwise the whole message is saved as SENT and the chat is
                // refreshed again.
                ChatMessage chatMessage = ChatUtils.getMessage(message.getMessageId());
                if (chatMessage.getStatus() != MessageContract.MessageStatus.DELIVERED.getValue()) {
                    message.setStatus(MessageContract.MessageStatus.SENT.getValue());

                    ContentResolver contentResolver = LiveChatSdk.getInstance().getContext().getContentResolver();
                    ChatDatabase.INSTANCE.updateMessage(contentResolver, message);

                    Intent intent = new Intent("receivelivechat");
                    intent.putExtra("message", "refreshchat");
                    intent.putExtra("chid", message.getChatId());
                    LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(intent);
                }
            } else {
                updateMessageStatus(message.getMessageId(), MessageContract.MessageStatus.FAILURE);

                response = StreamUtils.readString(conn.getErrorStream());
            }
            ChatUtils.log("Conversation SendMessage | response: " + response);
        } catch (Exception e) {
            // Any failure, including a cancel from writeFileContent, frees the path in
            // UploadManager so it can be started again.
            ChatUtils.logException(e);
            UploadManager.getInstance().finishUpload(filePath);
            updateMessageStatus(message.getMessageId(), MessageContract.MessageStatus.FAILURE);
        } finally {
            closeStreams();
        }
    }
}
