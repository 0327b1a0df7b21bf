/*
 * Holds one article category and how many articles it counts, read either from a server map (keys
 * "categoryid", "count", "categoryname") or from a stored row (columns CATEGORY_ID, COUNT,
 * CATEGORY_NAME).
 */
package com.zoho.livechat.android.model;

import android.database.Cursor;

import com.zoho.livechat.android.country.ChatUtils;

import java.util.Hashtable;

public class ArticleCategory {

    private final String categoryName, categoryId;
    private final int count;

    public ArticleCategory(Hashtable category) {
        super();

        // Unlike Article, keys are not checked first, so an absent key passes null to the
        // ChatUtils conversions.
        categoryId = ChatUtils.getString(category.get("categoryid"));
        count = ChatUtils.getInteger(category.get("count"));
        categoryName = ChatUtils.getString(category.get("categoryname"));
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getCount() {
        return count;
    }

    public ArticleCategory(Cursor cursor){
        categoryId = cursor.getString(cursor.getColumnIndex("CATEGORY_ID"));
        count = cursor.getInt(cursor.getColumnIndex("COUNT"));
        categoryName = cursor.getString(cursor.getColumnIndex("CATEGORY_NAME"));
    }

}
