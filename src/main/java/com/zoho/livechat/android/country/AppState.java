package com.zoho.livechat.android.country;

import java.util.Collections;
import java.util.HashSet;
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

    public static void onArticlesFetched(String categoryId) {
        fetchedCategories.add(categoryId);
    }

    public static boolean isCategoryFetched(String categoryId) {
        return fetchedCategories.contains(categoryId);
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

}
