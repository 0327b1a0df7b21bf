/*
 * Holds a help article built either from a parsed server map or from a stored database row, and
 * turns it back into ContentValues that use the same column names the Cursor constructor reads.
 * The map constructor reads nested "category" and "stats" maps and keeps the author map as JSON
 * text. getAuthor parses that text again on demand into an ArticleAuthor. ratedType comes only
 * from a stored row.
 */
package com.zoho.livechat.android.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;

import java.util.Hashtable;

public class Article {

    /**
     * message holds the article's "title" and content its body; latestAuthor is the author map
     * serialized to JSON so that it fits one text column.
     */
    private String articleId, categoryId, categoryName, departmentId, message, content, latestAuthor;

    /**
     * ratedType stays 0 for articles built from a map, because only the Cursor constructor sets it
     * and toContentValues never writes it.
     */
    private int visitorsViewed, likes, dislikes, ratedType = 0;

    private long createdTime, modifiedTime;

    /**
     * Every key is optional: an absent key leaves its field null or 0. When "category" or "stats"
     * is present, its value must be a Hashtable, or the cast throws ClassCastException.
     */
    public Article(Hashtable article) {
        super();
        if (article.containsKey("id")) {
            articleId = ChatUtils.getString(article.get("id"));
        }

        if (article.containsKey("category")) {
            Hashtable category = (Hashtable) article.get("category");
            if (category.containsKey("id")) {
                categoryId = ChatUtils.getString(category.get("id"));
            }
            if (category.containsKey("name")) {
                categoryName = ChatUtils.getString(category.get("name"));
            }
        }

        if (article.containsKey("stats")) {
            Hashtable stats = (Hashtable) article.get("stats");
            if (stats.containsKey("viewed")) {
                visitorsViewed = ChatUtils.getInteger(stats.get("viewed"));
            }
            if (stats.containsKey("liked")) {
                likes = ChatUtils.getInteger(stats.get("liked"));
            }
            if (stats.containsKey("disliked")) {
                dislikes = ChatUtils.getInteger(stats.get("disliked"));
            }
        }

        if (article.containsKey("department_id")) {
            departmentId = ChatUtils.getString(article.get("department_id"));
        }

        if (article.containsKey("created_time")) {
            createdTime = ChatUtils.getLong(article.get("created_time"));
        }

        if (article.containsKey("modified_time")) {
            modifiedTime = ChatUtils.getLong(article.get("modified_time"));
        }

        if (article.containsKey("title")) {
            message = ChatUtils.getString(article.get("title"));
        }

        if (article.containsKey("content")) {
            content = ChatUtils.getString(article.get("content"));
        }

        // "modifier" wins over "creator", so an edited article records its latest editor and an
        // unedited one its creator; with neither, latestAuthor stays null.
        if (article.containsKey("modifier")) {
            latestAuthor = JsonParser.serialize(article.get("modifier"));
        } else if (article.containsKey("creator")) {
            latestAuthor = JsonParser.serialize(article.get("creator"));
        }

    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getContent() {
        return content;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public int getDislikes() {
        return dislikes;
    }

    public String getArticleId() {
        return articleId;
    }

    /**
     * Parses latestAuthor again on every call and returns a new ArticleAuthor each time. It
     * returns null when no author text is held, or when parsing gives null. The cast expects the
     * JSON to be an object.
     */
    public ArticleAuthor getAuthor() {
        Hashtable authHash = null;
        if (latestAuthor != null && !latestAuthor.isEmpty()) {
            authHash = (Hashtable) JsonParser.parse(latestAuthor);
        }
        if (authHash != null) {
            return new ArticleAuthor(authHash);
        }
        return null;
    }

    public int getLikes() {
        return likes;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public int getRatedType() {
        return ratedType;
    }

    public String getMessage() {
        return message;
    }

    public int getVisitorsViewed() {
        return visitorsViewed;
    }

    /**
     * Column names match those the Cursor constructor reads. RATED_TYPE is not written, so a
     * stored rating is not replaced by these values.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("ARTICLE_ID", articleId);
        // Leaving ARTICLE_INFO out when content is null means an update with these values keeps
        // any body already stored, for example when the map had no "content" key.
        if (content != null) {
            values.put("ARTICLE_INFO", content);
        }
        values.put("CATEGORY_ID", categoryId);
        values.put("CATEGORY_NAME", categoryName);
        values.put("LIKES", likes);
        values.put("DISLIKES", dislikes);
        values.put("VISITORS_VIEWED", visitorsViewed);
        values.put("DEPT_ID", departmentId);
        values.put("CTIME", createdTime);
        values.put("MTIME", modifiedTime);
        values.put("ARTICLE_MESSAGE", message);
        values.put("LATEST_AUTHOR", latestAuthor);
        return values;
    }

    /**
     * Every named column, RATED_TYPE included, must be in the cursor's projection, and the cursor
     * must already be positioned on a row.
     */
    public Article(Cursor cursor) {
        articleId = cursor.getString(cursor.getColumnIndex("ARTICLE_ID"));
        categoryId = cursor.getString(cursor.getColumnIndex("CATEGORY_ID"));
        categoryName = cursor.getString(cursor.getColumnIndex("CATEGORY_NAME"));
        visitorsViewed = cursor.getInt(cursor.getColumnIndex("VISITORS_VIEWED"));
        likes = cursor.getInt(cursor.getColumnIndex("LIKES"));
        dislikes = cursor.getInt(cursor.getColumnIndex("DISLIKES"));
        departmentId = cursor.getString(cursor.getColumnIndex("DEPT_ID"));
        createdTime = cursor.getLong(cursor.getColumnIndex("CTIME"));
        modifiedTime = cursor.getLong(cursor.getColumnIndex("MTIME"));
        message = cursor.getString(cursor.getColumnIndex("ARTICLE_MESSAGE"));
        ratedType = cursor.getInt(cursor.getColumnIndex("RATED_TYPE"));
        content = cursor.getString(cursor.getColumnIndex("ARTICLE_INFO"));
        latestAuthor = cursor.getString(cursor.getColumnIndex("LATEST_AUTHOR"));
    }

    /**
     * Author of an article, read from the map that latestAuthor holds as JSON; only the display
     * name and image URL are exposed.
     */
    public static class ArticleAuthor {

        private String id, name, email, displayName, imageUrl;

        ArticleAuthor(Hashtable articleAuthor) {
            super();
            if (articleAuthor.containsKey("display_name")) {
                // display_name and name are trimmed of surrounding whitespace, while email, id and
                // image_url are kept as given.
                displayName = ChatUtils.getString(articleAuthor.get("display_name")).trim();
            }

            if (articleAuthor.containsKey("email")) {
                email = ChatUtils.getString(articleAuthor.get("email"));
            }

            if (articleAuthor.containsKey("name")) {
                name = ChatUtils.getString(articleAuthor.get("name")).trim();
            }

            if (articleAuthor.containsKey("id")) {
                id = ChatUtils.getString(articleAuthor.get("id"));
            }

            if (articleAuthor.containsKey("image_url")) {
                imageUrl = ChatUtils.getString(articleAuthor.get("image_url"));
            }
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

}
