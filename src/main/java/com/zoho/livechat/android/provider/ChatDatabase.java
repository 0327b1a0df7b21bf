/*
 * Holds the SDK's single SQLite database, livechat.db at version 1, and write helpers that go
 * through a ContentResolver to ChatProvider so that observers of each table's URI are notified.
 * getDatabase opens the file and runs SCHEMA when the file is first created. saveArticle,
 * updateChat and updateMessage act as upserts: each updates by article id, conversation id or
 * message id, and inserts when no row matched.
 */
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
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;

/**
 * The SDK's SQLite database. ChatProvider serves its tables to the ContentResolver at
 * content://AUTHORITY/TABLE.
 */
public enum ChatDatabase {

    /**
     * The enum's one constant makes ChatDatabase a process-wide singleton.
     */
    INSTANCE;

    public static final String AUTHORITY = "com.zoho.livechat.android.provider";

    /**
     * Each name is both a table and the last path segment of its content URI.
     */
    public static final String ARTICLES = "SIQ_ARTICLES", CATEGORIES = "SIQ_ARTICLE_CATEGORIES", CHATS = "SIQ_CONVERSATIONS", MESSAGES = "SIQ_MESSAGES", NOTIFICATIONS = "SIQ_NOTIFICATIONS";

    /**
     * ChatProvider rejects any URI whose segment is not listed here, so a table that is served
     * must also be named in this array.
     */
    static final String[] TABLES = {ARTICLES, CATEGORIES, CHATS, MESSAGES, NOTIFICATIONS};

    /**
     * Run in order by onCreate only; because the version stays 1 and onUpgrade is empty, a changed
     * statement reaches only newly created files. CONVID in chats and MSGID in messages are
     * UNIQUE, so an insert that repeats one of them fails.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE " + ARTICLES + " (ARTICLE_ID TEXT PRIMARY KEY, CATEGORY_ID TEXT, CATEGORY_NAME TEXT, ARTICLE_MESSAGE TEXT, ARTICLE_INFO TEXT, LIKES INTEGER DEFAULT 0, DISLIKES INTEGER DEFAULT 0, VISITORS_VIEWED INTEGER DEFAULT 0, DEPT_ID TEXT, CTIME INTEGER, MTIME INTEGER, LATEST_AUTHOR TEXT, RATED_TYPE INTEGER DEFAULT 0)",
            "CREATE TABLE " + CATEGORIES + " (CATEGORY_ID TEXT PRIMARY KEY, CATEGORY_NAME TEXT, COUNT INTEGER DEFAULT 0)",
            "CREATE TABLE " + CHATS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, CHATID TEXT, CONVID TEXT UNIQUE, VISITORID TEXT, QUESTION TEXT, DEPTID TEXT, DEPTNAME TEXT, ATTENDER_ID TEXT, ATTENDER_NAME TEXT, ATTENDER_EMAIL TEXT, LASTMSG TEXT, LMTIME INTEGER DEFAULT 0, DRAFT TEXT, STATUS INTEGER DEFAULT 0, MSGCOUNT INTEGER DEFAULT 0, IS_VISITOR INTEGER DEFAULT 0, ATTENDER_IMAGE TEXT, IS_BOT_ATTENDER INTEGER DEFAULT 0, REFERENCE_NO TEXT, QUEUE_POSITION INTEGER DEFAULT 0, IN_QUEUE INTEGER DEFAULT 0, UNREAD_COUNT INTEGER DEFAULT 0, WAITING_START_TIME INTEGER DEFAULT 0, UPDATED_TIME INTEGER DEFAULT 0, TIMER_START_TIME INTEGER DEFAULT 0, TIMER INTEGER DEFAULT 0, QUEUE_START_TIME INTEGER DEFAULT 0, AVG_WAIT_TIME INTEGER DEFAULT 0, CREATED_TIME INTEGER DEFAULT 0, SENDER_ID TEXT, SENDER_NAME TEXT)",
            "CREATE TABLE " + MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, MSGID TEXT UNIQUE, CONVID TEXT, CHATID TEXT, SENDER TEXT, DNAME TEXT, MESSAGE TEXT, TYPE INTEGER DEFAULT 0, STATUS INTEGER DEFAULT 0, STIME INTEGER DEFAULT 0, MTIME INTEGER DEFAULT 0, IS_VISITOR INTEGER DEFAULT 0, PAYLOAD TEXT, ATTACHMENT TEXT, META TEXT)",
            "CREATE TABLE " + NOTIFICATIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, CHATID TEXT, MESSAGE TEXT, TIME INTEGER DEFAULT 0)"
    };

    /**
     * Both fields are read and replaced only inside the synchronized getDatabase.
     */
    private SQLiteOpenHelper helper;

    private Context helperContext;

    public static Uri uri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    synchronized SQLiteDatabase getDatabase(Context context) {
        // Compared by reference: on the first call helperContext is null, so a helper is made; a
        // different application context closes the old helper and builds a new one.
        if (helperContext != context.getApplicationContext()) {
            if (helper != null) {
                helper.close();
            }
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
        // Opens the file, creating it and running onCreate the first time.
        return helper.getWritableDatabase();
    }

    /**
     * Reads the database directly, not through ChatProvider, so the cursor gets no notification
     * URI.
     */
    public Cursor rawQuery(String sql, String... args) {
        return getDatabase(LiveChatSdk.getInstance().getContext()).rawQuery(sql, args);
    }

    /**
     * Updates the stored article, or adds it. An article without content keeps the stored one.
     */
    public void saveArticle(ContentResolver contentResolver, Article article) {
        ContentValues values = article.toContentValues();
        // update returns the number of rows changed; 0 means the article is not stored yet, so it
        // is inserted.
        if (contentResolver.update(uri(ARTICLES), values, "ARTICLE_ID=?", new String[]{article.getArticleId()}) == 0) {
            contentResolver.insert(uri(ARTICLES), values);
        }
    }

    /**
     * Updates the stored chat with the same conversation id, or adds it.
     */
    public void updateChat(ContentResolver contentResolver, ChatItem chat) {
        // A null chat is ignored without error.
        if (chat == null) {
            return;
        }
        ContentValues values = chat.toContentValues();
        // The same pattern keyed on CONVID; as that column is UNIQUE, at most one row is updated.
        if (contentResolver.update(uri(CHATS), values, "CONVID=?", new String[]{chat.getConversationId()}) == 0) {
            contentResolver.insert(uri(CHATS), values);
        }
    }

    /**
     * Adds a new message.
     */
    public void insertMessage(ContentResolver contentResolver, ChatMessage message) {
        // No upsert: a message id that is already stored makes the insert fail, and the provider
        // then returns null.
        contentResolver.insert(uri(MESSAGES), message.toContentValues());
    }

    /**
     * Updates the stored message with the same message id, or adds it.
     */
    public void updateMessage(ContentResolver contentResolver, ChatMessage message) {
        ContentValues values = message.toContentValues();
        // A message with a stored MSGID is overwritten in place; for example, a status change from
        // SENDING to SENT rewrites the same row.
        if (contentResolver.update(uri(MESSAGES), values, "MSGID=?", new String[]{message.getMessageId()}) == 0) {
            contentResolver.insert(uri(MESSAGES), values);
        }
    }

    public int delete(ContentResolver contentResolver, Uri uri, String selection, String[] selectionArgs) {
        return contentResolver.delete(uri, selection, selectionArgs);
    }

    /**
     * Forgets a chat the server no longer has: its messages and, unless keepChat, the chat.
     */
    public void clearConversation(ContentResolver contentResolver, String referenceNumber, String chatId, boolean deleteMessages, boolean keepChat) {
        // Both deletes match by CHATID; deleteMessages true with keepChat true clears only the
        // messages and keeps the chat row.
        if (deleteMessages) {
            contentResolver.delete(uri(MESSAGES), "CHATID=?", new String[]{chatId});
        }
        if (!keepChat) {
            contentResolver.delete(uri(CHATS), "CHATID=?", new String[]{chatId});
        }
    }

}
