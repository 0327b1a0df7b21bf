/*
 * Renders a chat card that asks for a web address and sends it as a "url" action. bind shows the
 * optional image and text. On the recent message whose payload has an input, it also shows the
 * field and send button, filling the field from the shared store under "value" or else from the
 * payload's default value. The holder's TextWatcher rewrites the store on each edit, and the send
 * button reads it back, trims it, checks it against Patterns.WEB_URL, sends it and clears the
 * store.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Chat card asking for a URL: an optional image, the message text and, on the most recent message
 * only, an input field with a send button. Typed input lives in the shared ChatMessagesAdapter so it
 * survives rebinding.
 */
public class UrlCardViewHolder extends MessageViewHolder implements TextWatcher {

    private CardActionListener actionListener;
    private TextView cardText;
    private ImageView cardImage;
    private RelativeLayout sendButton;
    /**
     * Adapter whose input data table outlives rebinds; here only the "value" key is used.
     */
    private ChatMessagesAdapter inputStore;
    private LinearLayout urlContainer;
    private LinearLayout urlParent;
    private EditText urlInput;
    private TextView errorView;
    private CardClickListener clickListener;

    public UrlCardViewHolder(View itemView, boolean isSender, CardActionListener actionListener, ChatMessagesAdapter inputStore, CardClickListener clickListener) {
        super(itemView, isSender);
        this.actionListener = actionListener;
        this.inputStore = inputStore;
        this.clickListener = clickListener;
        urlContainer = (LinearLayout) itemView.findViewById(R.id.siq_chat_card_type_input_url);
        // Starts at the full suggestion width; bind narrows it to wrap content when neither the
        // image nor the input row is shown.
        urlContainer.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        cardImage = (ImageView) itemView.findViewById(R.id.siq_chat_card_image);
        cardText = itemView.findViewById(R.id.siq_chat_card_text);
        cardText.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(cardText);
        urlInput = (EditText) itemView.findViewById(R.id.siq_chat_card_input_url_edittext);
        urlInput.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getAttrColor(urlInput.getContext(), R.attr.siq_chat_card_button_backgroundcolor), UiUtils.dpToPx(4.0F), Color.TRANSPARENT, Color.TRANSPARENT));
        urlInput.setTypeface(UiUtils.getRegularTypeface());
        urlParent = (LinearLayout) itemView.findViewById(R.id.siq_chat_card_input_url_parent);
        sendButton = (RelativeLayout) itemView.findViewById(R.id.siq_chat_card_input_send_button);
        errorView = itemView.findViewById(R.id.siq_chat_card_input_errorview);
        errorView.setTypeface(UiUtils.getRegularTypeface());
    }

    /**
     * Called only where the payload has an input; the first server error text wins over the
     * built-in URL message.
     */
    private void showError(boolean error, MessagePayload payload) {
        if (error) {
            errorView.setVisibility(View.VISIBLE);
            ArrayList<String> errors = payload.getInput().getErrors();
            if (errors != null && errors.size() > 0) {
                errorView.setText(String.valueOf(errors.get(0)));
            } else {
                errorView.setText(R.string.livechat_widgets_input_url_error);
            }
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(ChatItem item, final ChatMessage message, boolean isRecent) {
        super.bind(item, message, isRecent);
        ChatMessagesAdapter.setMessageText(cardText, message.getMessage(), sender);
        cardText.setMaxWidth(getMaxSuggestionWidth() - UiUtils.dpToPx(28.0F));
        final MessagePayload payload = message.getPayload();
        boolean wrapContent = true;
        // A shown image forces the card to full width, like the input row does.
        if (payload != null && payload.getImage() != null && payload.getImage().getUrl() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, payload.getImage().getUrl(), 12.0F);
            wrapContent = false;
        } else {
            cardImage.setVisibility(View.GONE);
        }
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onImageClick(message);
            }
        });
        // Only the most recent message with an input payload gets the field; others show text and
        // image alone.
        if (isRecent && payload != null && payload.getInput() != null) {
            urlParent.setVisibility(View.VISIBLE);
            wrapContent = false;
            urlInput.setHint(payload.getInput().getPlaceholder());
            String value = null;
            Hashtable<String, String> store = inputStore.getInputData();
            if (store != null) {
                value = store.get("value");
            }

            // Saved input wins over the payload's default, with the caret placed after the last
            // character.
            if (value != null && value.length() > 0) {
                urlInput.setText(value);
                urlInput.setSelection(urlInput.getText().toString().length());
            } else if (payload.getInput().getValue() != null) {
                Hashtable<String, String> inputData = new Hashtable<>();
                inputData.put("value", payload.getInput().getValue());
                inputStore.setInputData(inputData);
                urlInput.setText(payload.getInput().getValue());
                urlInput.setSelection(urlInput.getText().toString().length());
            } else {
                urlInput.setText(null);
            }
            // Posted so focus and the keyboard come after the view is attached and laid out.
            urlInput.post(new Runnable() {
                @Override
                public void run() {
                    urlInput.requestFocus();
                    ChatUtils.showKeyboard(urlInput.getContext());
                }
            });
            // Re-checks the restored text so a bad saved address shows its error again; empty text
            // never counts as an error.
            final String text = urlInput.getText().toString().trim();
            boolean error = text.length() > 0 && !(Patterns.WEB_URL.matcher(text).matches());
            showError(error, payload);
            GradientDrawable doneButtonDrawable = new GradientDrawable();
            float buttonRadius = UiUtils.dpToPx(3.0F);
            // Rounded only on the right, where the button closes off the input row.
            doneButtonDrawable.setCornerRadii(new float[]{0, 0, buttonRadius, buttonRadius, buttonRadius, buttonRadius, 0, 0});
            doneButtonDrawable.setColor(ThemeUtils.getAttrColor(sendButton.getContext(), R.attr.colorAccent));
            ViewCompat.setBackground(sendButton, doneButtonDrawable);
            // Reads the value from the store, not from the field, so only text that went through
            // onTextChanged or the default can be sent.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = null;
                    Hashtable<String, String> store = inputStore.getInputData();
                    if (store != null) {
                        value = store.get("value");
                    }
                    // Spaces around the address are no part of it
                    if (value != null) {
                        value = value.trim();
                    }
                    // For example "  example.com " is trimmed to "example.com", which matches
                    // WEB_URL and is sent as both message and action value.
                    if (value != null && value.trim().length() > 0 && Patterns.WEB_URL.matcher(value).matches()) {
                        Hashtable<String, String> action = new Hashtable<>();
                        action.put("type", "url");
                        action.put("value", value.trim());
                        actionListener.sendMessage(value.trim(), action);
                        // Clearing the store means the next bind falls back to the payload default
                        // or an empty field.
                        inputStore.setInputData(null);
                    } else {
                        showError(true, payload);
                    }
                }
            });
        } else {
            urlParent.setVisibility(View.GONE);
        }
        // Full width while the input row or the image is shown, otherwise wrap the content
        if (wrapContent) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            urlContainer.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            urlContainer.setLayoutParams(params);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // A fresh table on every edit, so the store holds only "value" and any other key is
        // dropped.
        Hashtable<String, String> store = new Hashtable<>();
        store.put("value", text.toString());
        inputStore.setInputData(store);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any edit hides the error until the next check.
        errorView.setVisibility(View.GONE);
    }

    /**
     * While attached, the setText calls in bind also fire onTextChanged and rewrite the store.
     */
    public void removeInputWatcher() {
        urlInput.removeTextChangedListener(this);
    }

    public void addInputWatcher() {
        urlInput.addTextChangedListener(this);
    }

}
