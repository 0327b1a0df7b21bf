/*
 * Base for article screens, each declaring whether it shows a back button.
 */
package com.zoho.livechat.android.ui.chat;

import androidx.fragment.app.Fragment;

public abstract class BaseArticleFragment extends Fragment {
    public abstract boolean showsBackButton();
}
