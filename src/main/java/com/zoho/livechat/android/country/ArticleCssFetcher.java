/*
 * Downloads a stylesheet on a background thread. When the request returns HTTP 200 with a
 * non-blank body, it stores the trimmed text in the shared preferences under "article_css".
 * Non-200 responses are ignored, and exceptions are only logged, so the caller gets no signal
 * either way.
 */
package com.zoho.livechat.android.country;

import android.content.SharedPreferences;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.settings.UiUtils;

import common.util.io.stream.StreamUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ArticleCssFetcher extends Thread {

	private final String cssUrl;
	public ArticleCssFetcher(String url){
		cssUrl = url;
	}
	public void run()  {
		try {
			URL url = new URL(cssUrl);
			HttpURLConnection httpConnection = ChatUtils.prepareConnection((HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection()));
			httpConnection.setConnectTimeout(30*1000);
			httpConnection.setReadTimeout(30*1000);
			httpConnection.setInstanceFollowRedirects(true);
			int responseCode = httpConnection.getResponseCode();

			if(responseCode == 200){
				InputStream is = httpConnection.getInputStream();
				String body = StreamUtils.readString(is);
				// A blank body or missing preferences leaves any stylesheet stored earlier
				// untouched instead of overwriting it with an empty value.
				if(body.trim().length() >0 && UiUtils.getPreferences()!=null){
					SharedPreferences.Editor prefEditor = UiUtils.getPreferences().edit();
					prefEditor.putString("article_css", body.trim());
					prefEditor.apply();
				}
			}	
		}catch(Exception e){		
			ChatUtils.logException(e);
		}
	}
}
