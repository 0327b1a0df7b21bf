package com.zoho.livechat.android.country;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.provider.ChatDatabase;

import common.util.io.stream.StreamUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

public class ArticleInfoFetcher extends Thread {
	private final String articleId;
	public ArticleInfoFetcher(String articleId){
		this.articleId = articleId;
	}
	public void run()  {
		if(ChatUtils.getSiid() == null){
			return;
		}

		if(articleId == null){
			return;
		}

		try {
			// The site id and the article id fill the path in that order; for example, siid "s1"
			// and id "42" give the base URL followed by /visitor/v2/s1/articles/42.
			String requestUrl = ApiUrls.getBaseUrl()+String.format("/visitor/v2/%1$s/articles/%2$s",ChatUtils.getSiid(),articleId);
			URL url = new URL(requestUrl);
			ChatUtils.log("Get article info | url: "+requestUrl);
			HttpURLConnection httpConnection = ChatUtils.prepareConnection((HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection()));
			int connectTimeout =30 * 1000; 
			int readTimeout = 30 * 1000;
			httpConnection.setConnectTimeout(connectTimeout);
			httpConnection.setReadTimeout(readTimeout);
			httpConnection.setInstanceFollowRedirects(true);
			int responseCode = httpConnection.getResponseCode();
			ChatUtils.log("Get article info | status code: "+responseCode);
			if(responseCode == 200){
				InputStream is = httpConnection.getInputStream();
				String body = StreamUtils.readString(is);
				ChatUtils.log("Get article info | response: "+body);
				Hashtable source= (Hashtable)JsonParser.parse(body);
				// The article object sits under the top-level "data" key, and it is saved before
				// the broadcast is sent.
				Hashtable data = (Hashtable)source.get("data");
				Article article = new Article(data);
				ChatDatabase.INSTANCE.saveArticle(LiveChatSdk.getInstance().getContext().getContentResolver(),article);
				Intent intent = new Intent("receivearticles");
				intent.putExtra("message","articles");
				intent.putExtra("article_id",articleId);
				LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(intent);
			}
		}catch(Exception e){		
			ChatUtils.logException(e);
		}
	}
}
