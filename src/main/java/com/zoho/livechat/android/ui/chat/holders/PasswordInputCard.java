/*
 * Renders a chat card that asks for a password: a title, an optional image and, when the message
 * still takes actions and carries an input, a password field with a show/hide toggle and a submit
 * button. Each edit of the field is copied as plain text into the adapter's input data under
 * "value", and bind restores the field from there. Submitting checks the EditText itself for
 * emptiness and passes a fixed mask as the message text, with the real value in a table of type
 * "password". The store is then cleared. The payload's preset input value is never read, so the
 * field starts empty unless text was stored.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;

import java.util.Hashtable;

public class PasswordInputCard extends MessageViewHolder implements TextWatcher {
    /**
     * Receives the mask string and the table carrying the real password on submit.
     */
    private CardActionListener submitListener;
    /**
     * Shared holder of the pending input; its "value" entry holds the password text as typed.
     */
    private ChatMessagesAdapter inputStore;
    private CardClickListener cardClickListener;
    private LinearLayout inputContainer, passwordParent, buttonParent;
    private ImageView cardImage, visibilityIcon;
    private TextView titleText, errorView, buttonText;
    private RelativeLayout visibilityToggle;
    private EditText passwordEditText;

    public PasswordInputCard(View parentView, boolean sender, CardActionListener submitListener, ChatMessagesAdapter inputStore, CardClickListener cardClickListener) {
        super(parentView, sender);
        this.submitListener = submitListener;
        this.inputStore = inputStore;
        this.cardClickListener = cardClickListener;
        inputContainer = parentView.findViewById(R.id.siq_chat_card_type_input_password);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        inputContainer.setLayoutParams(params);
        cardImage = parentView.findViewById(R.id.siq_chat_card_image);
        titleText = parentView.findViewById(R.id.siq_chat_card_text);
        titleText.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(titleText);
        passwordParent = parentView.findViewById(R.id.siq_chat_card_input_password_parent);
        passwordEditText = parentView.findViewById(R.id.siq_chat_card_input_password_edittext);
        passwordEditText.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getAttrColor(passwordEditText.getContext(),R.attr.siq_chat_card_button_backgroundcolor), UiUtils.dpToPx(4), 0, 0));
        passwordEditText.setTypeface(UiUtils.getRegularTypeface());
        buttonParent = parentView.findViewById(R.id.siq_chat_card_button);
        // Recolours the button's existing background with the card button colour; SRC_ATOP keeps
        // the drawable's shape and tints only its drawn pixels.
        buttonParent.getBackground().setColorFilter(ThemeUtils.getAttrColor(buttonParent.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        buttonText = parentView.findViewById(R.id.siq_chat_card_button_text);
        // The submit label uses the accent colour in bold.
        buttonText.setTextColor(ThemeUtils.getAttrColor(buttonParent.getContext(), R.attr.colorAccent));
        buttonText.setTypeface(UiUtils.getBoldTypeface());
        visibilityToggle = parentView.findViewById(R.id.siq_chat_card_input_password_visibilityLayout);
        visibilityIcon = parentView.findViewById(R.id.siq_chat_card_input_password_visibilityIcon);
        // Tints the visibility icon; the toggle handler applies the same tint each time it swaps
        // the icon.
        visibilityIcon.setColorFilter(ThemeUtils.getAttrColor(visibilityIcon.getContext(), R.attr.siq_chat_password_visibility_iconcolor), PorterDuff.Mode.SRC_ATOP);
        errorView = parentView.findViewById(R.id.siq_chat_card_input_errorview);
        errorView.setTypeface(UiUtils.getRegularTypeface());
    }

    @Override
    public void bind(final ChatItem item, final ChatMessage chatMessage, boolean hasActions) {
        // The image shows only with a payload display card image. The field and button show only
        // when hasActions is true and the payload has an input.
        super.bind(item, chatMessage, hasActions);
        ChatMessagesAdapter.setMessageText(titleText, chatMessage.getMessage(), sender);
        // Caps the title at the card width less 28dp; for a 280px card with 28dp as 56px the title
        // gets 224px.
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

        // Set on every bind so a click reports the current message; a GONE image gets no clicks.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardClickListener.onImageClick(chatMessage);
            }
        });

        if (hasActions && payload != null && payload.getInput() != null) {
            passwordParent.setVisibility(View.VISIBLE);
            passwordEditText.setHint(payload.getInput().getPlaceholder());
            buttonParent.setVisibility(View.VISIBLE);
            // Hides any error left from an earlier message in this holder; errors show only after
            // an empty submit.
            errorView.setVisibility(View.GONE);

            Hashtable<String, String> input = inputStore.getInputData();
            String password = null;
            if (input != null) {
                password = input.get("value");
            }
            // Only a non-empty stored value is restored; nothing here reads
            // payload.getInput().getValue(), so otherwise the field is emptied.
            if (password != null && password.length() > 0) {
                passwordEditText.setText(password);
                passwordEditText.setSelection(passwordEditText.getText().toString().length());
            } else {
                // With the watcher attached, this also writes "" into the store.
                passwordEditText.setText(null);
            }

            visibilityToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null transformation means the text is shown as typed. That branch masks
                    // the field and shows the visibility icon, and the other branch unmasks it and
                    // shows visibility_off.
                    if (passwordEditText.getTransformationMethod() == null) {
                        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        // Moves the cursor back to the end after the switch, e.g. index 6 for a
                        // six-character password.
                        passwordEditText.setSelection(passwordEditText.getText().length());
                        visibilityIcon.setImageDrawable(visibilityIcon.getContext().getResources().getDrawable(R.drawable.salesiq_visibility));
                        visibilityIcon.setColorFilter(ThemeUtils.getAttrColor(visibilityIcon.getContext(), R.attr.siq_chat_password_visibility_iconcolor), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        passwordEditText.setTransformationMethod(null);
                        passwordEditText.setSelection(passwordEditText.getText().length());
                        visibilityIcon.setImageDrawable(visibilityIcon.getContext().getResources().getDrawable(R.drawable.salesiq_visibility_off));
                        visibilityIcon.setColorFilter(ThemeUtils.getAttrColor(visibilityIcon.getContext(), R.attr.siq_chat_password_visibility_iconcolor), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            });

            buttonParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the field, not the store, and tests only for emptiness, so a
                    // whitespace-only entry such as "   " is accepted.
                    if (passwordEditText == null || passwordEditText.getText() == null || passwordEditText.getText().length() <= 0) {
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(R.string.livechat_widgets_input_password_error);
                    } else {
                        Hashtable input = new Hashtable<>();
                        input.put("type", "password");
                        // The value is not trimmed, so " pw1 " is sent with its spaces.
                        input.put("value", passwordEditText.getText().toString());
                        // The visible message shows a mask instead of the password
                        submitListener.sendMessage("********", input);
                        // Clearing the store means a later bind shows an empty field.
                        inputStore.setInputData(null);
                    }
                }
            });
            wrapContent = false;
        } else {
            passwordParent.setVisibility(View.GONE);
            buttonParent.setVisibility(View.GONE);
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
        // Each edit replaces the table, so the store holds the full plain-text password, or ""
        // once it is all deleted.
        Hashtable<String, String> data = new Hashtable<>();
        data.put("value", s.toString());
        inputStore.setInputData(data);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides a shown error until the next empty submit.
        errorView.setVisibility(View.GONE);
    }

    /**
     * While the watcher is attached, the setText calls in bind also write the store and hide the
     * error; detaching first prevents that.
     */
    public void removeTextWatcher(){
        passwordEditText.removeTextChangedListener(this);
    }

    public void addTextWatcher(){
        // Calling this twice registers the watcher twice, doubling the store writes per edit.
        passwordEditText.addTextChangedListener(this);
    }
}
