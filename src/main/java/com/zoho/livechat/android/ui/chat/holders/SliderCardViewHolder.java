/*
 * Renders a chat card holding either a single-value slider or a range slider, chosen by the card
 * type given at construction, plus a Done button that sends the picked value. The constructor
 * caches and styles the views, including a rounded indicator label. When actions are enabled, bind
 * configures the seek bar from the payload's options, fills the start and end labels, and keeps
 * the indicator text in step through a range-change listener. The Done button reads the seek bar's
 * current values and sends them as text and action data. Without actions, the slider is hidden and
 * the card may shrink to its content.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;
import com.zoho.livechat.android.ui.customviews.slider.RangeSeekBar;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class SliderCardViewHolder extends MessageViewHolder {

    private RangeSeekBar seekBar;
    private LinearLayout button;
    private ImageView imageView;
    private TextView buttonText;
    private TextView indicatorText;
    private LinearLayout sliderParent;
    private LinearLayout typeLayout;
    private TextView textView;
    private CardActionListener chatListener;
    private CardClickListener clickListener;
    private TextView seekStartText;
    private TextView seekEndText;
    private RelativeLayout indicatorLayout;
    /**
     * Fixed for the holder's lifetime, and checked against 20 in the indicator text, the seek bar
     * mode and the sent payload.
     */
    private int cardType;

    public SliderCardViewHolder(View itemView, boolean sender, CardActionListener listener, int type, CardClickListener clickListener) {
        super(itemView, sender);
        super.setListener(listener);
        this.chatListener = listener;
        this.cardType = type;
        this.clickListener = clickListener;
        typeLayout = (LinearLayout) itemView.findViewById(R.id.siq_chat_card_type_slider);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        typeLayout.setLayoutParams(params);
        // Clears any click listener on the card body, so only the image and the Done button react
        // to taps.
        typeLayout.setOnClickListener(null);
        imageView = itemView.findViewById(R.id.siq_chat_card_image);
        textView = itemView.findViewById(R.id.siq_chat_card_text);
        textView.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(textView);

        sliderParent = (LinearLayout) itemView.findViewById(R.id.siq_chat_card_slider_parent);
        button = (LinearLayout) itemView.findViewById(R.id.siq_chat_card_button);
        buttonText = (TextView) itemView.findViewById(R.id.siq_chat_card_button_text);
        Drawable buttonBg = button.getBackground();
        buttonBg.setColorFilter(ThemeUtils.getAttrColor(button.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        buttonText.setTypeface(UiUtils.getBoldTypeface());

        // The button label is the same for both slider kinds, so it is set once here rather than
        // in bind.
        buttonText.setText(R.string.livechat_widgets_done);
        buttonText.setTextColor(ThemeUtils.getButtonTextColor(buttonText.getContext()));
        seekBar = itemView.findViewById(R.id.siq_slider_seekbar);

        indicatorLayout = itemView.findViewById(R.id.siq_chat_card_slider_indicator);
        // Built in the constructor because it depends only on the theme, and itemView is already
        // set by the super call.
        ViewCompat.setBackground(indicatorLayout, createIndicatorBackground());
        indicatorText = itemView.findViewById(R.id.siq_chat_card_slider_indicator_text);
        indicatorText.setTypeface(UiUtils.getRegularTypeface());

        seekStartText = itemView.findViewById(R.id.siq_slider_seekbar_start);
        seekStartText.setTypeface(UiUtils.getRegularTypeface());

        seekEndText = itemView.findViewById(R.id.siq_slider_seekbar_end);
        seekEndText.setTypeface(UiUtils.getRegularTypeface());
    }

    private void updateIndicatorText(ArrayList<String> values) {
        // card type 20 is the single-value slider, anything else is a range slider
        if (cardType == 20) {
            indicatorText.setText(values.get(0));
        } else {
            // For a range, the values are joined with a spaced dash, so ["10", "20"] becomes "10 -
            // 20".
            indicatorText.setText(TextUtils.join(" - ", values));
        }
    }

    /**
     * A 4 dp rounded rectangle filled with the theme's indicator colour, used as the background of
     * the value label above the slider.
     */
    private GradientDrawable createIndicatorBackground() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(UiUtils.dpToPx(4.0f));
        int color = ThemeUtils.getAttrColor(itemView.getContext(), R.attr.siq_chat_card_slider_indicator_backgroundcolor);
        gradientDrawable.setColor(color);

        return gradientDrawable;
    }

    /**
     * The slider is built and shown only when hasActions is true. Otherwise it is hidden and
     * the card may shrink to its content.
     */
    @Override
    public void bind(final ChatItem chatItem, final ChatMessage chatMessage, boolean hasActions) {
        super.bind(chatItem, chatMessage, hasActions);
        ChatMessagesAdapter.setMessageText(textView, chatMessage.getMessage(), sender);
        textView.setMaxWidth(getMaxSuggestionWidth() - UiUtils.dpToPx(28.0f));
        MessagePayload payload = chatMessage.getPayload();
        // Stays true unless an image is shown. The else branch below uses it to decide whether the
        // card may shrink.
        boolean isImageHidden = true;
        if (payload != null && payload.getCard() != null && payload.getCard().getImage() != null) {
            isImageHidden = false;
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(imageView, payload.getCard().getImage(), 12.0f);
        } else {
            imageView.setVisibility(View.GONE);
        }
        // The image click is wired even when the image is hidden, but a GONE view receives no
        // taps.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onImageClick(chatMessage);
            }
        });

        // The card keeps its full width while the slider is shown
        boolean wrapContent = false;
        if (hasActions) {
            sliderParent.setVisibility(View.VISIBLE);

            int mainColor = ThemeUtils.getAttrColor(itemView.getContext(), R.attr.siq_chat_card_slider_thumbcolor);
            // Both the progress and dot colours are derived from the thumb colour at two alpha
            // levels. The light dot colour is white at the higher level.
            int progressColor = ThemeUtils.getColorWithAlpha(mainColor, 14);
            int dotColor = ThemeUtils.getColorWithAlpha(mainColor, 54);
            int dotColorLight = ThemeUtils.getColorWithAlpha(Color.WHITE, 54);
            // The options become the seek bar's tick labels and the start and end captions, so the
            // list must hold at least one entry.
            ArrayList options = payload.getInput().getOptions();
            // Single sliders use seek bar mode 1. Range sliders use mode 2 with a range interval
            // of 1, applied after their tick labels.
            if (cardType == 20) {
                seekBar.setSeekBarMode(1);
                seekBar.setTickMarkTextArray((CharSequence[]) options.toArray(new String[options.size()]));
            } else {
                seekBar.setSeekBarMode(2);
                seekBar.setTickMarkTextArray((CharSequence[]) options.toArray(new String[options.size()]));
                seekBar.setRangeInterval(1.0f);
            }

            // The indicator mode and all colours are reapplied on every bind, so a recycled row
            // takes on the current theme values.
            seekBar.setIndicatorShowMode(1);
            seekBar.setIndicatorBackgroundColor(mainColor);
            seekBar.setIndicatorColors(progressColor, mainColor);
            seekBar.setDotColor(dotColor);
            seekBar.setDotColorLight(dotColorLight);
            seekBar.setProgressHeight(UiUtils.dpToPx(4.0f));

            seekBar.setThumbDrawable(ChatUtils.getTintedDrawable(seekBar.getContext(), R.drawable.salesiq_circle_bg, mainColor));
            // The listener is replaced on every bind and reads the seek bar only at click time, so
            // it always sends the position on screen.
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ArrayList<String> values = seekBar.getValues();
                    // No message is sent when the seek bar reports no values or no listener was
                    // given.
                    if (values.size() > 0 && chatListener != null) {
                        String text = null;
                        Hashtable<String, String> actionData = new Hashtable<>();
                        // A single slider sends its one value as both the text and the "value"
                        // entry, with the type "slider".
                        if (cardType == 20) {
                            actionData.put("type", "slider");
                            text = values.get(0);
                            actionData.put("value", text);
                        } else {
                            actionData.put("type", "range-slider");
                            text = TextUtils.join(" - ", values);
                            actionData.put("value", JsonParser.serialize(values));
                        }
                        chatListener.sendMessage(text, actionData);
                    }
                }
            });

            // The captions are the first and last options. For ["1", "5", "10"] they read "1" and
            // "10".
            seekStartText.setText((CharSequence) options.get(0));
            seekEndText.setText((CharSequence) options.get(options.size() - 1));
            // Called once after the seek bar is configured so that the label matches its current
            // values before the user moves it, and then again by the listener on every change.
            updateIndicatorText(seekBar.getValues());
            seekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {
                @Override
                public void onRangeChange(ArrayList<String> values) {
                    updateIndicatorText(values);
                }
            });

        } else {
            // The slider is hidden, and the card may wrap its content only when no image is shown
            // either.
            sliderParent.setVisibility(View.GONE);
            wrapContent = isImageHidden;
        }

        // Both branches build fresh RelativeLayout params, so the width from an earlier bind on a
        // recycled row is always replaced.
        if (wrapContent) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            typeLayout.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            typeLayout.setLayoutParams(params);
        }
    }
}
