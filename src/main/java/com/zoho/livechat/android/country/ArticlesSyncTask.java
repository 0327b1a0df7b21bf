/*
 * Fetches the article categories on its own thread and replaces the stored categories with them.
 * run asks the server for the categories of the app's siid and app id, then parses the "data" list
 * of the JSON response. It clears the categories table and inserts one row per entry with its id,
 * name and count. Then it marks categories as fetched in AppState and broadcasts "receivearticles"
 * locally.
 */
package com.zoho.livechat.android.country;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.model.ArticleCategory;
import com.zoho.livechat.android.provider.ChatDatabase;

import common.util.io.stream.StreamUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Thread that fetches the article categories with their article counts, replaces the stored ones
 * and broadcasts "receivearticles".
 */
public class ArticlesSyncTask extends Thread {

	public void run() {
		try {
			URL url = new URL(ApiUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/categories?app_id=%2$s", ChatUtils.getSiid(), ChatUtils.getAppId()));
			HttpURLConnection httpConnection = ChatUtils.prepareConnection((HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection()));
			httpConnection.setConnectTimeout(30 * 1000);
			httpConnection.setReadTimeout(30 * 1000);
			int responseCode = httpConnection.getResponseCode();
			ChatUtils.log("Get article categories | status code: " + responseCode);
			// Any status but 200 leaves the stored categories and the fetched flag as they were.
			if (responseCode == 200) {
				ArrayList list = (ArrayList) ((Hashtable) JsonParser.parse(StreamUtils.readString(httpConnection.getInputStream()))).get("data");
				ContentResolver contentResolver = LiveChatSdk.getInstance().getContext().getContentResolver();
				// Clearing first makes the table hold only the latest list, so categories gone
				// from the response disappear.
				contentResolver.delete(ChatDatabase.uri(ChatDatabase.CATEGORIES), null, null);
				for (Object item : list) {
					ArticleCategory category = new ArticleCategory((Hashtable) item);
					ContentValues values = new ContentValues();
					values.put("CATEGORY_ID", category.getCategoryId());
					values.put("CATEGORY_NAME", category.getCategoryName());
					values.put("COUNT", category.getCount());
					contentResolver.insert(ChatDatabase.uri(ChatDatabase.CATEGORIES), values);
				}
				// Set only after every row is inserted, so areCategoriesFetched turns true once
				// the table holds the new list.
				AppState.setCategoriesFetched(true);
				Intent intent = new Intent("receivearticles");
				intent.putExtra("message", "articles");
				LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(intent);
			}
		} catch (Exception e) {
			// A failure, such as a timeout or an unexpected body, is only logged, and the thread
			// then ends.
			ChatUtils.logException(e);
		}
	}
}
