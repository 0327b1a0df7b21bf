package theme.view.color.util;

import android.view.View;

import com.zoho.livechat.android.country.ThemeUtils;

/**
 * Gives a view the background colour of a theme attribute.
 */
public class BackgroundColorHelper {

    public static void setBackgroundColor(View view, int attr) {
        view.setBackgroundColor(ThemeUtils.getAttrColor(view.getContext(), attr));
    }

}
