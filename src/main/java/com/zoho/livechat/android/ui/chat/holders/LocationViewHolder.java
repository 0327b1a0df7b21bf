/*
 * Renders a shared-location chat bubble: a rounded map image with a caption, sized to the base
 * class's maximum suggestion width. bind reads latitude, longitude and image from the message
 * payload's values table. On tap, it builds a Google Maps query URL from the caption and
 * coordinates. It opens that URL with an ACTION_VIEW intent only when some installed app can
 * handle it.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.settings.UiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

public class LocationViewHolder extends MessageViewHolder {

    private TextView locationText;
    private LinearLayout locationBackground;
    private LinearLayout locationLayout;
    private ImageView locationImage;

    public LocationViewHolder(View view, boolean isSender) {
        super(view, isSender);

        locationLayout = view.findViewById(R.id.siq_msg_location);
        // The width is fixed to the base class's maximum suggestion width, and the height wraps
        // the content.
        locationLayout.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        locationBackground = view.findViewById(R.id.siq_msg_location_bg);
        locationBackground.setBackgroundColor(ThemeUtils.getBackgroundColor(view.getContext()));
        locationImage = view.findViewById(R.id.siq_location_image);
        locationText = view.findViewById(R.id.siq_location_text);
        locationText.setTypeface(UiUtils.getRegularTypeface());
    }

    @Override
    public void bind(ChatItem chatItem, final ChatMessage message, boolean hasActions) {
        super.bind(chatItem, message, hasActions);

        // The payload and its data are dereferenced without checks, so a location message must
        // carry both. The keys "lat", "lng" and "image" are each read through ChatUtils.getString.
        Hashtable msgOptions = message.getPayload().getData().getValues();
        final String lat = ChatUtils.getString(msgOptions.get("lat"));
        final String lng = ChatUtils.getString(msgOptions.get("lng"));
        String img = ChatUtils.getString(msgOptions.get("image"));

        ImageLoader.loadRoundedImage(locationImage, img, 12);
        locationText.setText(message.getMessage());

        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder sb = new StringBuilder();
                sb.append("https://maps.google.com/maps?").append("q=");

                try {
                    sb.append(URLEncoder.encode(message.getMessage(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    ChatUtils.logException(e);
                }

                sb.append("@").append(lat).append(",").append(lng);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
                // resolveActivity returns null when no installed app handles the URL. Skipping
                // startActivity in that case avoids an ActivityNotFoundException.
                if (intent.resolveActivity(itemView.getContext().getPackageManager()) != null) {
                    itemView.getContext().startActivity(intent);
                }
            }
        });
    }

}
