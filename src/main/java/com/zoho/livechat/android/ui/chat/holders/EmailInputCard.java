/*
 * Renders a chat card that asks for an email address: a title from the message text, an optional
 * image from the payload's display card and, when the message still takes actions and carries an
 * input, an email field with a send button. The TextWatcher callbacks copy each edit of the field
 * into the adapter's input data under the key "value". The send button validates that stored
 * value, not the field itself. A valid address goes to submitListener.sendMessage with a table of
 * type and value, and then the stored input is cleared. The watcher is attached and detached only
 * through addTextWatcher and removeTextWatcher.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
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

public class EmailInputCard extends MessageViewHolder implements TextWatcher {
    /**
     * Receives the trimmed address and a table holding type "email" and the same value when a
     * valid address is submitted.
     */
    private CardActionListener submitListener;
    /**
     * Holds the one pending input table that bind, the text callbacks and the send handler all
     * use; "value" is the only key read or written here.
     */
    private ChatMessagesAdapter inputStore;
    private CardClickListener cardClickListener;
    private LinearLayout inputContainer, emailParent;
    private ImageView cardImage;
    private TextView titleText, errorView;
    private RelativeLayout sendButton;
    private EditText emailEditText;

    public EmailInputCard(View parentView, boolean sender, CardActionListener submitListener, ChatMessagesAdapter inputStore, CardClickListener cardClickListener) {
        super(parentView, sender);
        this.submitListener = submitListener;
        this.inputStore = inputStore;
        this.cardClickListener = cardClickListener;
        inputContainer = parentView.findViewById(R.id.siq_chat_card_type_input_email);
        // Starts the container at the full card width; bind replaces these params on every call,
        // so they last only until the first bind.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        inputContainer.setLayoutParams(params);
        cardImage = parentView.findViewById(R.id.siq_chat_card_image);
        titleText = parentView.findViewById(R.id.siq_chat_card_text);
        titleText.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(titleText);
        emailEditText = parentView.findViewById(R.id.siq_chat_card_input_email_edittext);
        // Gives the field a background with 4dp corners in the theme's card button colour.
        emailEditText.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getAttrColor(emailEditText.getContext(),R.attr.siq_chat_card_button_backgroundcolor), UiUtils.dpToPx(4), 0, 0));
        emailEditText.setTypeface(UiUtils.getRegularTypeface());
        emailParent = parentView.findViewById(R.id.siq_chat_card_input_email_parent);
        sendButton = parentView.findViewById(R.id.siq_chat_card_input_send_button);
        errorView = parentView.findViewById(R.id.siq_chat_card_input_errorview);
        errorView.setTypeface(UiUtils.getRegularTypeface());
    }

    @Override
    public void bind(final ChatItem item, final ChatMessage chatMessage, boolean hasActions) {
        super.bind(item, chatMessage, hasActions);
        ChatMessagesAdapter.setMessageText(titleText, chatMessage.getMessage(), sender);
        // Caps the title at the card width less 28dp; for example, with a card width of 300px and
        // 28dp converting to 56px, the title can use at most 244px.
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

        // Rebinding replaces the listener, so a click reports the message bound now; while the
        // image is GONE it receives no clicks.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardClickListener.onImageClick(chatMessage);
            }
        });

        if (hasActions && payload != null && payload.getInput() != null) {
            emailParent.setVisibility(View.VISIBLE);
            emailEditText.setHint(payload.getInput().getPlaceholder());
            // A non-empty stored value wins over the payload's preset, so text typed before the
            // card was rebound comes back.
            Hashtable<String, String> input = inputStore.getInputData();
            String emailAddress = null;
            if (input != null) {
                emailAddress = input.get("value");
            }
            if (emailAddress != null && emailAddress.length() > 0) {
                emailEditText.setText(emailAddress);
                emailEditText.setSelection(emailEditText.getText().toString().length());
            } else if(payload.getInput().getValue() != null) {
                Hashtable<String,String> data = new Hashtable<>();
                data.put("value", payload.getInput().getValue());
                inputStore.setInputData(data);
                emailEditText.setText(payload.getInput().getValue());
                emailEditText.setSelection(emailEditText.getText().toString().length());
            } else {
                emailEditText.setText(null);
            }

            // Queued on the view so that focusing and opening the keyboard run after this bind
            // call returns, not during it.
            emailEditText.post(new Runnable() {
                @Override
                public void run() {
                    emailEditText.requestFocus();
                    ChatUtils.showKeyboard(emailEditText.getContext());
                }
            });

            // An empty field shows no error on bind; only text that fails the platform email
            // pattern does, so "john@" shows the error and "" does not.
            String email = emailEditText.getText().toString().trim();
            showEmailError(email.length() > 0 && !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches(), payload);

            GradientDrawable gradientDrawable = new GradientDrawable();
            float cornerRadius = UiUtils.dpToPx(3);
            // Corner radii come in x,y pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the two right-hand corners are rounded, by 3dp.
            gradientDrawable.setCornerRadii(new float[]{0,0, cornerRadius,cornerRadius, cornerRadius,cornerRadius, 0,0});
            gradientDrawable.setColor(ThemeUtils.getAttrColor(sendButton.getContext(), R.attr.colorAccent));
            androidx.core.view.ViewCompat.setBackground(sendButton,gradientDrawable);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validation reads the stored value, not the EditText, so it sees typed text
                    // only if the watcher was attached while the user typed.
                    Hashtable<String, String> storedInput = inputStore.getInputData();
                    String emailAddress = null;
                    if (storedInput != null) {
                        emailAddress = storedInput.get("value");
                    }
                    if (emailAddress == null || emailAddress.trim().length() <= 0 || !Patterns.EMAIL_ADDRESS.matcher(emailAddress.trim()).matches()) {
                        showEmailError(true, payload);
                    } else {
                        Hashtable input = new Hashtable<>();
                        input.put("type", "email");
                        input.put("value", emailAddress.trim());
                        submitListener.sendMessage(emailAddress.trim(), input);
                        // Clearing the store means a later bind starts again from the payload
                        // preset or an empty field.
                        inputStore.setInputData(null);
                    }
                }
            });
            wrapContent = false;
        } else {
            emailParent.setVisibility(View.GONE);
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

    /**
     * Needs payload and its input to be non-null when showError is true, which holds at both call
     * sites in bind. Shows the first entry of the payload's error list as text, or the default
     * email error string when that list is null or empty.
     */
    private void showEmailError(boolean showError, MessagePayload payload) {
        if (showError) {
            errorView.setVisibility(View.VISIBLE);
            ArrayList emailErrors = payload.getInput().getErrors();
            if(emailErrors != null && emailErrors.size() > 0) {
                errorView.setText(String.valueOf(emailErrors.get(0)));
            } else {
                errorView.setText(R.string.livechat_messages_prechatform_traditional_email_error);
            }
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each edit replaces the whole table with a new one that holds only the current text, so
        // the store always matches the full field, including "" once everything is deleted.
        Hashtable<String, String> data = new Hashtable<>();
        data.put("value", s.toString());
        inputStore.setInputData(data);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides a shown error until the next validation.
        errorView.setVisibility(View.GONE);
    }

    /**
     * While the watcher is attached, every setText in bind also fires these callbacks, which write
     * the new text into the store and hide the error; detaching first avoids those side effects.
     */
    public void removeTextWatcher(){
        emailEditText.removeTextChangedListener(this);
    }

    public void addTextWatcher(){
        // Adding the watcher twice registers it twice, so each edit would then write the store
        // once per registration.
        emailEditText.addTextChangedListener(this);
    }
}
