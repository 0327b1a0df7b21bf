package sdk.core.util;

import android.app.Activity;

/**
 * Helpers for describing the host app's screens to the chat server.
 */
public class UiHelpers {

    public static class PageTitles {

        /**
         * The title of the screen the visitor is on, or null without one.
         */
        public static String fromActivity(Activity activity) {
            return activity == null || activity.getTitle() == null ? null : activity.getTitle().toString();
        }
    }

}
