package com.zoho.livechat.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zoho.livechat.android.ui.activities.ChatActivity;

/**
 * What the screen tests do with the SDK's views: run the main thread, lay views out, read what they show and type in the chat.
 */
public class Screens {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Measures and lays the view out on a 480 px wide screen, as a frame does. */
    public static <T extends View> T layOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());
        return view;
    }

    /** Everything the view and its shown descendants show, a line per text. */
    public static String shownText(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(shownText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The first view of that type in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Everything the chat's message list shows, row by row. */
    public static String listText(ChatActivity activity) {
        return shownText(layOut(activity.findViewById(R.id.siq_chat_list)));
    }

    public static void type(ChatActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.siq_chat_input)).setText(text);
        idle();
    }

    public static void send(ChatActivity activity, String text) {
        type(activity, text);
        activity.findViewById(R.id.siq_chat_send).performClick();
        idle();
    }
}
