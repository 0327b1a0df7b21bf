package com.zoho.livechat.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.model.Article;

/**
 * The SDK's SQLite database. ChatProvider serves its tables to the ContentResolver at
 * content://AUTHORITY/TABLE.
 */
public enum ChatDatabase {

    INSTANCE;

    public static final String AUTHORITY = "com.zoho.livechat.android.provider";

    public static final String ARTICLES = "SIQ_ARTICLES", CATEGORIES = "SIQ_ARTICLE_CATEGORIES";

    static final String[] TABLES = {ARTICLES, CATEGORIES};

    private static final String[] SCHEMA = {
            "CREATE TABLE " + ARTICLES + " (ARTICLE_ID TEXT PRIMARY KEY, CATEGORY_ID TEXT, CATEGORY_NAME TEXT, ARTICLE_MESSAGE TEXT, ARTICLE_INFO TEXT, LIKES INTEGER DEFAULT 0, DISLIKES INTEGER DEFAULT 0, VISITORS_VIEWED INTEGER DEFAULT 0, DEPT_ID TEXT, CTIME INTEGER, MTIME INTEGER, LATEST_AUTHOR TEXT, RATED_TYPE INTEGER DEFAULT 0)",
            "CREATE TABLE " + CATEGORIES + " (CATEGORY_ID TEXT PRIMARY KEY, CATEGORY_NAME TEXT, COUNT INTEGER DEFAULT 0)"
    };

    private SQLiteOpenHelper helper;

    private Context helperContext;

    public static Uri uri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    synchronized SQLiteDatabase getDatabase(Context context) {
        if (helperContext != context.getApplicationContext()) {
            helperContext = context.getApplicationContext();
            helper = new SQLiteOpenHelper(helperContext, "livechat.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (String statement : SCHEMA) {
                        db.execSQL(statement);
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    public Cursor rawQuery(String sql, String... args) {
        return getDatabase(LiveChatSdk.getInstance().getContext()).rawQuery(sql, args);
    }

    /**
     * Updates the stored article, or adds it. An article without content keeps the stored one.
     */
    public void saveArticle(ContentResolver contentResolver, Article article) {
        ContentValues values = article.toContentValues();
        if (contentResolver.update(uri(ARTICLES), values, "ARTICLE_ID=?", new String[]{article.getArticleId()}) == 0) {
            contentResolver.insert(uri(ARTICLES), values);
        }
    }

}
