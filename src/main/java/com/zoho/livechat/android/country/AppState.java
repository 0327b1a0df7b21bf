package com.zoho.livechat.android.country;

import com.zoho.livechat.android.model.ChatForm;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.ChatMessage2;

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
    private static ChatMessage formMessage;

    /**
     * Messages built but not yet stored.
     */
    private static final List<ChatMessage2> pendingMessages = Collections.synchronizedList(new ArrayList<>());

    /**
     * Starts a new session: nothing fetched or known yet.
     */
    public static void clear() {
        fetchedCategories.clear();
        categoriesFetched = false;
        operatorStatus = null;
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

    public static ChatMessage getFormMessage() {
        return formMessage;
    }

    public static void setFormMessage(ChatMessage message) {
        formMessage = message;
    }

    public static void setFormEmpty(boolean empty) {
        formEmpty = empty;
    }

    public static void addPendingMessage(ChatMessage2 message) {
        pendingMessages.add(message);
    }

    public static void removePendingMessage(ChatMessage2 message) {
        pendingMessages.remove(message);
    }

}
