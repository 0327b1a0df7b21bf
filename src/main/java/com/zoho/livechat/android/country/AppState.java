package com.zoho.livechat.android.country;

import android.net.Uri;

import com.zoho.livechat.android.model.ChatForm;
import com.zoho.livechat.android.model.FormMessage;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.settings.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the SDK knows for the life of the process and does not store.
 */
public class AppState {

    /**
     * The article categories whose articles have been fetched; null stands for all articles.
     */
    private static final Set<String> fetchedCategories = Collections.synchronizedSet(new HashSet<>());

    private static Boolean operatorStatus;

    private static boolean categoriesFetched;

    /**
     * The ack key of the add-visit request in flight, and whether one is.
     */
    private static String lastAckKey;

    private static boolean addVisitInProgress, sending, formEmpty;

    private static Object subscribeState;

    private static ChatForm form;

    /**
     * The pre-chat form's current prompt.
     */
    private static FormMessage formMessage;

    /**
     * Messages built but not yet stored.
     */
    private static final List<ChatMessage> pendingMessages = Collections.synchronizedList(new ArrayList<>());

    /**
     * Starts a new session: nothing fetched or known yet.
     */
    public static void clear() {
        fetchedCategories.clear();
        categoriesFetched = false;
        operatorStatus = null;
        chatActive = true;
        form = null;
        formMessage = null;
        triggeredByAgent = false;
        reset();
    }

    public static void onArticlesFetched(String categoryId) {
        fetchedCategories.add(categoryId);
    }

    public static boolean isCategoryFetched(String categoryId) {
        return fetchedCategories.contains(categoryId);
    }

    /**
     * Whether the article categories have been fetched.
     */
    public static boolean areCategoriesFetched() {
        return categoriesFetched;
    }

    public static void setCategoriesFetched(boolean fetched) {
        categoriesFetched = fetched;
    }

    /**
     * Whether visitors may leave a message while no operator is online, as the app's
     * configuration sets it.
     */
    public static boolean isOfflineMessageEnabled() {
        return ChatUtils.getBoolean(ChatUtils.getChannel().get("offline_message_enabled"));
    }

    /**
     * Whether an operator was online at the last presence check, or null before the first.
     */
    public static Boolean getOperatorStatus() {
        return operatorStatus;
    }

    public static void setOperatorStatus(boolean online) {
        operatorStatus = online;
    }

    /**
     * Ends the add-visit request in flight: its ack key may be sent again.
     */
    public static void reset() {
        lastAckKey = null;
        addVisitInProgress = false;
    }

    public static String getLastAckKey() {
        return lastAckKey;
    }

    public static void setLastAckKey(String ackKey) {
        lastAckKey = ackKey;
    }

    public static void setAddVisitInProgress(boolean inProgress) {
        addVisitInProgress = inProgress;
    }

    public static void setSending(boolean isSending) {
        sending = isSending;
    }

    public static boolean hasSubscribeState() {
        return subscribeState != null;
    }

    public static Object getSubscribeState() {
        return subscribeState;
    }

    public static void clearSubscribeState() {
        subscribeState = null;
    }

    public static ChatForm getCurrentForm() {
        return form;
    }

    public static void setForm(ChatForm chatForm) {
        form = chatForm;
    }

    public static FormMessage getFormMessage() {
        return formMessage;
    }

    public static void setFormMessage(FormMessage message) {
        formMessage = message;
    }

    public static void setFormEmpty(boolean empty) {
        formEmpty = empty;
    }

    public static void addPendingMessage(ChatMessage message) {
        pendingMessages.add(message);
    }

    public static void removePendingMessage(ChatMessage message) {
        pendingMessages.remove(message);
    }

    // ---- the chat screen ----

    /**
     * The photo the camera is writing, while the chat screen waits for it.
     */
    public static Uri cameraImageUri;

    /**
     * An operator started a chat that the visitor has not answered yet (a proactive chat), and
     * whether it was triggered before the chat screen opened.
     */
    private static boolean triggeredByAgent, pendingTrigger;

    /**
     * The next conversational message is to be assigned to the first operator.
     */
    private static boolean agentAssignPending;

    private static boolean chatActive;

    /**
     * The chats whose bot has been asked to hand them over to an operator.
     */
    private static final Set<String> transferRequests = Collections.synchronizedSet(new HashSet<>());

    public static boolean isTriggeredByAgent() {
        return triggeredByAgent;
    }

    public static void setTriggeredByAgent(boolean triggered) {
        triggeredByAgent = triggered;
    }

    public static boolean hasPendingTrigger() {
        return pendingTrigger;
    }

    public static void setPendingTrigger(boolean pending) {
        pendingTrigger = pending;
    }

    public static boolean isAgentAssignPending() {
        return agentAssignPending;
    }

    public static void setAgentAssignPending(boolean pending) {
        agentAssignPending = pending;
    }

    /**
     * Whether a chat is being started on the server (its add-visit request is in flight).
     */
    public static boolean isChatStarting() {
        return addVisitInProgress;
    }

    public static boolean isChatActive() {
        return chatActive;
    }

    public static void setChatActive(boolean active) {
        chatActive = active;
    }

    public static boolean isTransferRequested(String chatId) {
        return transferRequests.contains(chatId);
    }

    public static void setTransferRequested(String chatId) {
        transferRequests.add(chatId);
    }

    /**
     * Whether the departments' presence can be asked for: the app is known.
     */
    public static boolean isPresenceEnabled() {
        return ChatUtils.getAppId() != null;
    }

    /**
     * The name and email the visitor gave, or null.
     */
    public static String getVisitorName() {
        return UiUtils.getPreferences().getString("livechatname", null);
    }

    public static String getVisitorEmail() {
        return UiUtils.getPreferences().getString("livechatemail", null);
    }

}
