/*
 * Renders a resource card in the chat, such as a shared article: a type label, a title, and the
 * creator's name and avatar. bind reads these from the message payload, using user info before
 * operator info for the creator. It also wires a tap on the card that opens the article through
 * ChatUtils.openArticle when the payload has an article ID. loadCreatorIcon first shows a
 * theme-matched default avatar, then asks ImageLoader for the remote picture, falling back to the
 * default if that load fails.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.listeners.OpenArticleListener;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;

import java.util.Hashtable;

public class ResourceViewHolder extends MessageViewHolder implements View.OnClickListener {

    private LinearLayout resourceParent;
    private LinearLayout resourceLayout;
    private TextView resourceType;
    private TextView resourceTitle;
    private ImageView creatorIcon;
    private TextView creatorName;

    public ResourceViewHolder(View view, boolean isSender, CardActionListener listener, CardClickListener clickListener) {
        super(view, isSender);
        super.setListener(listener);

        resourceParent = view.findViewById(R.id.resourceview_parent);
        // The width is the base class's maximum suggestion width, and the height matches the
        // parent.
        resourceParent.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.MATCH_PARENT));
        resourceLayout = view.findViewById(R.id.resourceview_layout);
        // The card background is a rectangle drawable built from the theme's siq_backgroundcolor,
        // with a 12 dp value converted to pixels for UiUtils.
        resourceLayout.setBackground(ThemeUtils.createBackground(GradientDrawable.RECTANGLE, ThemeUtils.getAttrColor(resourceLayout.getContext(), R.attr.siq_backgroundcolor), UiUtils.dpToPx(12), Color.TRANSPARENT, Color.WHITE));
        resourceType = view.findViewById(R.id.resource_type);
        resourceType.setTextColor(ThemeUtils.getAttrColor(resourceType.getContext(), R.attr.colorAccent));
        resourceType.setTypeface(UiUtils.getBoldTypeface());
        resourceTitle = view.findViewById(R.id.resource_title);
        resourceTitle.setTextColor(ThemeUtils.getAttrColor(resourceTitle.getContext(), android.R.attr.textColorPrimary));
        resourceTitle.setTypeface(UiUtils.getBoldTypeface());
        creatorIcon = view.findViewById(R.id.creator_profile_icon);
        creatorName = view.findViewById(R.id.creator_name);
        creatorName.setTextColor(ThemeUtils.getAttrColor(creatorName.getContext(), android.R.attr.textColorSecondary));
        creatorName.setTypeface(UiUtils.getRegularTypeface());

    }


    @Override
    public void bind(ChatItem chatItem, final ChatMessage message, boolean hasActions) {
        super.bind(chatItem, message, hasActions);

        final MessagePayload payload = message.getPayload();
        // When the payload or its type is null, the creator, type and title views are not written
        // in this bind. Only the click listener below is set.
        if (payload != null && payload.getType() != null) {

            // User info takes precedence, so when both maps exist only the user's name and id are
            // used. When neither exists, the creator name and icon are not updated.
            if (payload.getUserInfo() != null) {
                Hashtable userinfo = payload.getUserInfo();
                creatorName.setText(ChatUtils.getString(userinfo.get("name")));
                loadCreatorIcon(ChatUtils.getString(userinfo.get("id")));
            } else if (payload.getOperatorInfo() != null) {
                Hashtable operator = payload.getOperatorInfo();
                creatorName.setText(ChatUtils.getString(operator.get("name")));
                loadCreatorIcon(ChatUtils.getString(operator.get("id")));
            }

            // type cannot be null here because of the outer check, so only the case test decides.
            // "article", "Article" and "ARTICLE" all match, and any other type clears the label
            // with setText(null).
            String type = payload.getType();
            if (type != null && type.equalsIgnoreCase("article")) {
                resourceType.setText(resourceType.getContext().getResources().getString(R.string.livechat_common_article));
            } else {
                resourceType.setText(null);
            }

            resourceTitle.setText(payload.getTitle());
        }

        // The listener captures the payload read in this bind, so a tap opens the article of the
        // message most recently bound to this holder.
        resourceParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing without an article ID. The context comes from the SDK
                // instance rather than the view. Both OpenArticleListener callbacks are empty, so
                // neither success nor failure changes the card.
                if (payload != null && payload.getArticleId() != null)
                    ChatUtils.openArticle(LiveChatSdk.getInstance().getContext(), payload.getArticleId(), payload.getTitle(), payload.getCategory(), payload.getLanguage(), new OpenArticleListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure(int status, String error) {

                        }
                    });
            }
        });
    }

    /**
     * Called from bind only when user or operator info exists. It resets the icon to the default
     * before loading, so a recycled holder does not keep showing the previous creator's picture
     * while the new one loads.
     */
    private void loadCreatorIcon(String userId) {
        // Tints the icon's background with the theme background colour, so the icon view must have
        // a background drawable.
        creatorIcon.getBackground().setColorFilter(ThemeUtils.getAttrColor(creatorIcon.getContext(), R.attr.siq_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        // The dark default is chosen only when the theme name equals "DARK" ignoring case. Any
        // other name, including null, gets the light default, because equalsIgnoreCase on the
        // literal returns false for null.
        Drawable defaultIcon = "DARK".equalsIgnoreCase(ThemeUtils.getThemeName(creatorIcon.getContext())) ? AppCompatResources.getDrawable(creatorIcon.getContext(), R.drawable.salesiq_operator_default_dark) : AppCompatResources.getDrawable(creatorIcon.getContext(), R.drawable.salesiq_operator_default_light);
        creatorIcon.setImageDrawable(defaultIcon);
        // With a null ID, only the default icon set above is shown.
        if (userId != null) {
            ImageLoader.loadImage(creatorIcon, ApiUrls.getImageUrl(userId, false), null, true, true, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    creatorIcon.setImageDrawable(defaultIcon);
                    // Returning true tells Glide the failure is handled, so Glide does not apply
                    // its own error handling to the target. The default icon is set directly
                    // instead.
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Returning false lets Glide place the loaded drawable on the view as usual.
                    return false;
                }
            }, defaultIcon, userId);
        }
    }

    @Override
    public void onClick(View v) {

    }
}
