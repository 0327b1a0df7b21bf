/*
 * Renders a chat card that asks for a name: a title from the message text, an optional image and,
 * when the message still takes actions and carries an input, a name field with a send button. Each
 * edit of the field is copied into the adapter's input data under "value" by the TextWatcher
 * callbacks, and the send handler reads that stored value. A non-blank name goes, trimmed, to
 * submitListener.sendMessage with a table of type "name" and the value, and then the store is
 * cleared. Errors appear only after a failed send and disappear on the next edit.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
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
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

public class NameInputCard extends MessageViewHolder implements TextWatcher {
    /**
     * Receives the trimmed name and a table with type "name" and that value on a successful send.
     */
    private CardActionListener submitListener;
    /**
     * Shared holder of the pending input; only its "value" entry is used here, and each write
     * replaces the whole table.
     */
    private ChatMessagesAdapter inputStore;
    private CardClickListener cardClickListener;
    private LinearLayout inputContainer, nameParent;
    private ImageView cardImage, sendIcon;
    private TextView titleText, errorView;
    private RelativeLayout sendButton;
    private EditText nameEditText;

    public NameInputCard(View parentView, boolean sender, CardActionListener submitListener, ChatMessagesAdapter inputStore, CardClickListener cardClickListener) {
        super(parentView, sender);
        this.submitListener = submitListener;
        this.inputStore = inputStore;
        this.cardClickListener = cardClickListener;
        inputContainer = parentView.findViewById(R.id.siq_chat_card_type_input_name);
        // Full-width params to begin with; the end of every bind sets them again.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        inputContainer.setLayoutParams(params);
        cardImage = parentView.findViewById(R.id.siq_chat_card_image);
        titleText = parentView.findViewById(R.id.siq_chat_card_text);
        titleText.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(titleText);
        nameEditText = parentView.findViewById(R.id.siq_chat_card_input_name_edittext);
        nameEditText.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getAttrColor(nameEditText.getContext(),R.attr.siq_chat_card_button_backgroundcolor), UiUtils.dpToPx(4), 0, 0));
        nameEditText.setTypeface(UiUtils.getRegularTypeface());
        nameParent = parentView.findViewById(R.id.siq_chat_card_input_name_parent);
        sendButton = parentView.findViewById(R.id.siq_chat_card_input_send_button);
        sendIcon = parentView.findViewById(R.id.siq_chat_card_input_send_button_icon);
        // Tints the send icon with the theme's input card send icon colour.
        sendIcon.setColorFilter(ThemeUtils.getAttrColor(sendIcon.getContext(), R.attr.siq_chat_message_inputcard_sendbutton_iconcolor));
        errorView = parentView.findViewById(R.id.siq_chat_card_input_errorview);
        errorView.setTypeface(UiUtils.getRegularTypeface());
    }

    @Override
    public void bind(final ChatItem item, final ChatMessage chatMessage, boolean hasActions) {
        // The image shows only with a payload display card image. The name field and send button
        // show only when hasActions is true and the payload has an input.
        super.bind(item, chatMessage, hasActions);
        ChatMessagesAdapter.setMessageText(titleText, chatMessage.getMessage(), sender);
        // Caps the title at the card width less 28dp; with a 320px card and 28dp as 84px on a 3x
        // screen, that leaves 236px.
        titleText.setMaxWidth(getMaxSuggestionWidth() - UiUtils.dpToPx(28));

        MessagePayload payload = chatMessage.getPayload();
        boolean wrapContent = true;

        if (payload != null && payload.getDisplayCard() != null && payload.getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, payload.getDisplayCard().getImage(), 12);
            wrapContent = false;
        } else {
            cardImage.setVisibility(View.GONE);
        }

        // Set on every bind so the click reports the message now shown; a GONE image gets no
        // clicks.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardClickListener.onImageClick(chatMessage);
            }
        });

        if (hasActions && payload != null && payload.getInput() != null) {
            nameParent.setVisibility(View.VISIBLE);
            nameEditText.setHint(payload.getInput().getPlaceholder());
            // Clears any error left from an earlier message in this holder, since errors show only
            // after a send attempt.
            errorView.setVisibility(View.GONE);

            Hashtable<String, String> input = inputStore.getInputData();
            String name = null;
            if (input != null) {
                name = input.get("value");
            }
            // Stored non-empty text wins. Otherwise the payload's preset is shown and also written
            // into the store, because the send handler reads only the store and would treat an
            // untouched preset as blank.
            if (name != null && name.length() > 0) {
                nameEditText.setText(name);
                nameEditText.setSelection(nameEditText.getText().toString().length());
            } else if(payload.getInput().getValue() != null) {
                Hashtable<String,String> data = new Hashtable<>();
                data.put("value", payload.getInput().getValue());
                inputStore.setInputData(data);
                nameEditText.setText(payload.getInput().getValue());
                // Moves the cursor to the end, e.g. index 3 for "Ann".
                nameEditText.setSelection(nameEditText.getText().toString().length());
            } else {
                nameEditText.setText(null);
            }

            // Deferred with post so focus and the keyboard come after this bind pass.
            nameEditText.post(new Runnable() {
                @Override
                public void run() {
                    nameEditText.requestFocus();
                    ChatUtils.showKeyboard(nameEditText.getContext());
                }
            });

            GradientDrawable gradientDrawable = new GradientDrawable();
            float cornerRadius = UiUtils.dpToPx(3);
            // Pairs run top-left, top-right, bottom-right, bottom-left, so only the right corners
            // get the 3dp radius.
            gradientDrawable.setCornerRadii(new float[]{0,0, cornerRadius,cornerRadius, cornerRadius,cornerRadius, 0,0});
            gradientDrawable.setColor(ThemeUtils.getAttrColor(sendButton.getContext(), R.attr.colorAccent));
            androidx.core.view.ViewCompat.setBackground(sendButton,gradientDrawable);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the stored text rather than the field, so typing counts only if the
                    // watcher was attached.
                    Hashtable<String, String> storedInput = inputStore.getInputData();
                    String name = null;
                    if (storedInput != null) {
                        name = storedInput.get("value");
                    }
                    // Only a blank check applies, with no format check, so "  Ann " is accepted
                    // and sent as "Ann" while "   " shows the error.
                    if (name == null || name.trim().length() <= 0) {
                        errorView.setVisibility(View.VISIBLE);
                        // Prefers the payload's first listed error, else the default name error;
                        // payload and its input are non-null here because this listener is set
                        // only inside that branch.
                        ArrayList nameErrors = payload.getInput().getErrors();
                        if(nameErrors != null && nameErrors.size() > 0) {
                            errorView.setText(String.valueOf(nameErrors.get(0)));
                        } else {
                            errorView.setText(R.string.livechat_messages_prechatform_traditional_name_error);
                        }
                    } else {
                        Hashtable input = new Hashtable<>();
                        input.put("type", "name");
                        input.put("value", name.trim());
                        submitListener.sendMessage(name.trim(), input);
                        // A later bind then starts from the payload preset or an empty field.
                        inputStore.setInputData(null);
                    }
                }
            });
            wrapContent = false;
        } else {
            nameParent.setVisibility(View.GONE);
        }

        // The card shrinks to its content only when it shows neither an image nor an input field
        if (wrapContent) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            inputContainer.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            inputContainer.setLayoutParams(params);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Replaces the whole table on each edit, so the store always holds the full current text,
        // "" included.
        Hashtable<String, String> data = new Hashtable<>();
        data.put("value", s.toString());
        inputStore.setInputData(data);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides a shown error until the next failed send.
        errorView.setVisibility(View.GONE);
    }

    /**
     * While the watcher is attached, each setText in bind also writes the store and hides the
     * error, so detach it first when those writes are unwanted.
     */
    public void removeTextWatcher(){
        nameEditText.removeTextChangedListener(this);
    }

    public void addTextWatcher(){
        // A second call adds the watcher again, and each edit then writes the store twice.
        nameEditText.addTextChangedListener(this);
    }
}
