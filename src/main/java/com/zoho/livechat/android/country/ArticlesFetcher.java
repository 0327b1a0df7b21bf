package com.zoho.livechat.android.country;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.listeners.FAQListener;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.provider.ChatDatabase;

import common.util.io.stream.StreamUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

public class ArticlesFetcher extends Thread {
	private String categoryId = null;
	private FAQListener listener = null;
	/**
	 * Zero means the limit parameter is left out of the query.
	 */
	private int limit = 0;
	public ArticlesFetcher(String categoryId,int limit){
		this.categoryId = categoryId;
		this.limit = limit;
	}

	/**
	 * The two-argument constructor leaves the listener null, so results are only stored and
	 * broadcast.
	 */
	public ArticlesFetcher(String categoryId,int limit,FAQListener listener){
		this.categoryId = categoryId;
		this.limit = limit;
		this.listener = listener;
	}
	public void run()  {
		if(ChatUtils.getSiid() == null){
			return;
		}

		try {
			String requestUrl = ApiUrls.getBaseUrl()+String.format("/visitor/v2/%1$s/articles",ChatUtils.getSiid());
			String appid = ChatUtils.getAppId();
			String requestValue = requestUrl+"?app_id="+appid;
			// A null or empty category omits the filter; for example, category "c9" with limit 20
			// yields the articles URL followed by ?app_id=<appid>&category_id=c9&limit=20.
			if(categoryId!=null && categoryId.length()>0){
				requestValue = requestValue + "&category_id="+categoryId;
			}
			if(limit!=0){
				requestValue = requestValue + "&limit="+limit;
			}
			ChatUtils.log("Get articles | url: "+requestValue);
			URL url = new URL(requestValue);
			HttpURLConnection httpConnection = ChatUtils.prepareConnection((HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection()));
			int connectTimeout =30 * 1000; 
			int readTimeout = 30 * 1000;
			httpConnection.setConnectTimeout(connectTimeout);
			httpConnection.setReadTimeout(readTimeout);
			httpConnection.setInstanceFollowRedirects(true);
			int responseCode = httpConnection.getResponseCode();
			ChatUtils.log("Get articles | status code: "+responseCode);
			if(responseCode == 200){
				InputStream is = httpConnection.getInputStream();
				String body = StreamUtils.readString(is);
				Hashtable source= (Hashtable)JsonParser.parse(body);
				String objectType = ChatUtils.getString(source.get("object"));

				ChatUtils.log("Get articles | object type: "+objectType);
				if("list".equalsIgnoreCase(objectType)==true){
					// The deletion runs before any save and even when "data" is null, in which
					// case no articles are saved after it.
					ChatUtils.deleteArticles(categoryId);
					ChatUtils.log("Deleting previous articles | category_id : "+categoryId);
					ArrayList list = (ArrayList)source.get("data");
					if(list!=null){
						ChatUtils.log("Get articles | total_count : "+list.size());
						for(int i=0;i<list.size();i++){
							Hashtable data = (Hashtable)list.get(i);
							Article article = new Article(data);
							ChatDatabase.INSTANCE.saveArticle(LiveChatSdk.getInstance().getContext().getContentResolver(),article);
						}
					}
					if(listener!=null){
						// A null category reads every stored article back. A given category must
						// also pass ChatUtils.hasCategory, or the listener gets failure code 608
						// even though the response succeeded.
						if(categoryId == null){
							ArrayList<Article> articles = ChatUtils.getArticles(null);
							listener.onSuccess(articles);
						}else{
							if(ChatUtils.hasCategory(categoryId)){
								ArrayList<Article> articles = ChatUtils.getArticles(categoryId);
								listener.onSuccess(articles);
							}else{
								listener.onFailure(608,"invalid category id");
							}
						}
					}
				}
				// These steps run for every 200 response, including those whose object type is not
				// "list", where nothing was deleted or saved and the listener was not called.
				AppState.onArticlesFetched(categoryId);
				Intent intent = new Intent("receivearticles");
				intent.putExtra("message","articles");
				LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(intent);

			}else{
				// Any exception while reading or parsing the error body ends in the catch block
				// and is only logged.
				InputStream errorstream = httpConnection.getErrorStream();
				String body = StreamUtils.readString(errorstream);
				Hashtable source= (Hashtable)JsonParser.parse(body);
				// Both error shapes below report an unknown category to the listener
				if(source.containsKey("error")){
					Hashtable error = (Hashtable)source.get("error");
					if(error.containsKey("code")){
						// Code 17001 counts only with the message "Invalid Category Id", compared
						// ignoring case, and code 1007 only when its "param" is "category_id"; any
						// other error reaches the listener neither as success nor as failure.
						if(17001 == ChatUtils.getInteger(error.get("code"))){
							if(error.containsKey("message")){
								String message = ChatUtils.getString(error.get("message"));
								if("Invalid Category Id".equalsIgnoreCase(message)){
									if(listener != null){
										listener.onFailure(608, "invalid category id");
									}
								}
							}
						}else if(1007 == ChatUtils.getInteger(error.get("code"))){
							String keyvalue = ChatUtils.getString(error.get("param"));
							if("category_id".equalsIgnoreCase(keyvalue)){
								if(listener != null){
									listener.onFailure(608, "invalid category id");
								}
							}
						}
					}
				}
			}	
		}catch(Exception e){		
			ChatUtils.logException(e);
		}
	}
}
