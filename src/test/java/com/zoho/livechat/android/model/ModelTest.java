/*
 * Checks the model classes built from JsonParser output, with no server involved: an Article
 * mapped to database ContentValues, and a ChatForm parsed from JSON and written back through
 * toString. JsonParser turns objects into Hashtables and arrays into ArrayLists, which is the
 * shape both model constructors take and the shape the round-trip checks read back.
 */
package com.zoho.livechat.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.zoho.livechat.android.data.json.parser.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void serverArticleBecomesContentValues() {
        // The article JSON covers nested category, stats, creator and modifier objects and a null
        // content.
        Hashtable map = (Hashtable) JsonParser.parse("{\"id\":\"a1\",\"title\":\"Reset password\",\"department_id\":\"d1\","
                + "\"created_time\":1700000000000,\"modified_time\":1700000001000,\"content\":null,"
                + "\"category\":{\"id\":\"c1\",\"name\":\"Account\"},\"stats\":{\"viewed\":12,\"liked\":3,\"disliked\":1},"
                + "\"creator\":{\"name\":\" Ann \",\"display_name\":\"Ann B\"},\"modifier\":{\"name\":\" Bob \",\"display_name\":\" Bob C \"}}");
        Article article = new Article(map);
        ContentValues values = article.toContentValues();

        // Keys are the table's column names: nested category and stats fields become flat columns,
        // MTIME takes modified_time, and the title becomes ARTICLE_MESSAGE.
        assertEquals("a1", values.getAsString("ARTICLE_ID"));
        // With content null the values carry no ARTICLE_INFO key at all.
        assertFalse(values.containsKey("ARTICLE_INFO"));
        assertEquals("c1", values.getAsString("CATEGORY_ID"));
        assertEquals("Account", values.getAsString("CATEGORY_NAME"));
        assertEquals(Integer.valueOf(12), values.getAsInteger("VISITORS_VIEWED"));
        assertEquals(Integer.valueOf(3), values.getAsInteger("LIKES"));
        assertEquals(Integer.valueOf(1), values.getAsInteger("DISLIKES"));
        assertEquals(Long.valueOf(1700000001000L), values.getAsLong("MTIME"));
        assertEquals("Reset password", values.getAsString("ARTICLE_MESSAGE"));
        // The author is taken from the modifier, not the creator, with its display name trimmed of
        // surrounding spaces.
        assertEquals("Bob C", article.getAuthor().getDisplayName());
    }

    @Test
    public void formJsonRoundTripsThroughTheModel() {
        // Two messages: the first has meta with a field name, a skippable flag, two suggestions
        // and a name input card with a maximum length; the second has only text.
        String json = "{\"form_type\":\"conversation\",\"visitor_question\":\"Hi\",\"title\":\"Welcome\",\"msglist\":["
                + "{\"msg\":\"Your name?\",\"dname\":\"Bot\",\"meta\":{\"field_name\":\"visitor_name\",\"skippable\":true,"
                + "\"suggestions\":[\"Ann\",\"Bob\"],\"input_card\":{\"type\":\"name\",\"placeholder\":\"Name\",\"maxlength\":40}}},"
                + "{\"msg\":\"Thanks\"}]}";
        ChatForm form = new ChatForm((Hashtable) JsonParser.parse(json));
        FormMessage first = form.getMessages().get(0);
        assertEquals("conversation", form.getFormType());
        assertEquals("Your name?", first.getMessage());
        assertEquals("visitor_name", first.getMeta().getFieldName());
        assertTrue(first.getMeta().isSkippable());
        assertEquals(40, first.getMeta().getInputCard().getMaxLength());
        // A message without meta in the JSON gets a null meta.
        assertNull(form.getMessages().get(1).getMeta());

        // toString must produce JSON that JsonParser reads back, so parsing it again checks each
        // field survived the round trip.
        Hashtable back = (Hashtable) JsonParser.parse(form.toString());
        Hashtable message = (Hashtable) ((ArrayList) back.get("msglist")).get(0);
        Hashtable meta = (Hashtable) message.get("meta");
        assertEquals("Welcome", back.get("title"));
        assertEquals("Bot", message.get("dname"));
        assertEquals(Boolean.TRUE, meta.get("skippable"));
        // maxlength is written as a number, so it parses back as the integer 40.
        assertEquals(40, ((Hashtable) meta.get("input_card")).get("maxlength"));
        assertEquals("Bob", ((ArrayList) meta.get("suggestions")).get(1));
        // The meta-less message is written without a meta key rather than with a null value.
        assertEquals(Boolean.FALSE, ((Hashtable) ((Hashtable) ((ArrayList) back.get("msglist")).get(1))).containsKey("meta"));
    }
}
