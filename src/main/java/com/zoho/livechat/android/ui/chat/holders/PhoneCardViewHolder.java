/*
 * Renders a chat card that asks for a phone number and sends it back as a "tel" action. bind shows
 * the optional image and text. On the recent message whose payload has an input, it also shows the
 * code picker, number field and send button, restoring earlier input from the shared store in
 * ChatMessagesAdapter under the keys "value" and "ccode". The holder's own TextWatcher writes each
 * edit into that store, the country dialog writes the picked code, and the send button reads both
 * back, validates the joined string, sends it and clears the store.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.CountryCodes;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.LabelledValue;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Chat card asking for a phone number: an optional image, the message text and, on the most recent
 * message only, a country-code picker, number field and send button. Typed input lives in the
 * shared ChatMessagesAdapter so it survives rebinding.
 */
public class PhoneCardViewHolder extends MessageViewHolder implements TextWatcher {

    /**
     * Receives the finished number, through sendMessage, when the send button accepts it.
     */
    private CardActionListener actionListener;
    private TextView cardText;
    private ImageView cardImage;
    private RelativeLayout sendButton;
    /**
     * Adapter whose input data table outlives this holder's rebinds; "value" holds the typed
     * number and "ccode" the dial code shown beside it.
     */
    private ChatMessagesAdapter inputStore;
    private ImageView countryDropdown;
    private LinearLayout countryContainer;
    private LinearLayout phoneContainer;
    private LinearLayout phoneInputParent;
    private TextView countryCodeText;
    private EditText phoneInput;
    private TextView errorView;
    /**
     * Told about taps on the card image, with the message bound at the time.
     */
    private CardClickListener clickListener;

    public PhoneCardViewHolder(View itemView, boolean isSender, CardActionListener actionListener, ChatMessagesAdapter inputStore, CardClickListener clickListener) {
        super(itemView, isSender);
        this.actionListener = actionListener;
        this.inputStore = inputStore;
        this.clickListener = clickListener;
        phoneContainer = (LinearLayout) itemView.findViewById(R.id.siq_chat_card_type_input_phone);
        // Starts at the full suggestion width; bind switches it to wrap content when neither the
        // image nor the input row is shown.
        phoneContainer.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        cardImage = (ImageView) itemView.findViewById(R.id.siq_chat_card_image);
        cardText = itemView.findViewById(R.id.siq_chat_card_text);
        cardText.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(cardText);
        countryContainer = (LinearLayout) itemView.findViewById(R.id.siq_chat_card_input_ccode);
        countryCodeText = (TextView) itemView.findViewById(R.id.siq_chat_card_input_ccode_text);
        countryCodeText.setTypeface(UiUtils.getRegularTypeface());
        countryDropdown = (ImageView) itemView.findViewById(R.id.siq_chat_card_input_ccode_dropdown);
        phoneInput = (EditText) itemView.findViewById(R.id.siq_chat_card_input_phone_edittext);
        // When the input row is shown, bind replaces this background with one rounded only on the
        // right so the field joins the code box.
        phoneInput.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getAttrColor(phoneInput.getContext(), R.attr.siq_chat_card_button_backgroundcolor), UiUtils.dpToPx(4.0F), Color.TRANSPARENT, Color.TRANSPARENT));
        phoneInput.setTypeface(UiUtils.getRegularTypeface());
        phoneInputParent = (LinearLayout) itemView.findViewById(R.id.siq_chat_card_input_phone_parent);
        sendButton = (RelativeLayout) itemView.findViewById(R.id.siq_chat_card_input_send_button);
        errorView = itemView.findViewById(R.id.siq_chat_card_input_errorview);
        errorView.setTypeface(UiUtils.getRegularTypeface());
    }

    @Override
    public void bind(ChatItem item, ChatMessage message, boolean isRecent) {
        super.bind(item, message, isRecent);
        ChatMessagesAdapter.setMessageText(cardText, message.getMessage(), sender);
        // Keeps the text 28dp narrower than the card's maximum width.
        cardText.setMaxWidth(getMaxSuggestionWidth() - UiUtils.dpToPx(28.0F));
        countryDropdown.setColorFilter(ThemeUtils.getAttrColor(countryDropdown.getContext(), R.attr.siq_dropdown_downarrow_iconcolor));
        final MessagePayload payload = message.getPayload();
        boolean wrapContent = true;
        // The image appears only when payload, image and URL are all present, and a shown image
        // also forces the card to full width.
        if (payload != null && payload.getImage() != null && payload.getImage().getUrl() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, payload.getImage().getUrl(), 12.0F);
            wrapContent = false;
        } else {
            cardImage.setVisibility(View.GONE);
        }
        // Set on every bind so a recycled holder reports the message it now shows, not an earlier
        // one.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onImageClick(message);
            }
        });
        // The input row belongs only to the most recent message and only when the payload
        // describes an input; older cards keep just their text and image.
        if (isRecent && payload != null && payload.getInput() != null) {
            phoneInputParent.setVisibility(View.VISIBLE);
            wrapContent = false;
            phoneInput.setHint(payload.getInput().getPlaceholder());
            String value = null;
            String ccode = null;
            // The store may be null when nothing has been typed yet or after a successful send
            // cleared it.
            Hashtable<String, String> store = inputStore.getInputData();
            if (store != null) {
                value = store.get("value");
                ccode = store.get("ccode");
            }
            // Taken once per bind and handed to the country dialog as its starting list.
            final ArrayList<LabelledValue> countries = CountryCodes.getCountries();

            // Restored input wins over detection: the number and code come back as they were, with
            // the caret placed after the last character.
            if (value != null && value.length() > 0) {
                phoneInput.setText(value);
                phoneInput.setSelection(phoneInput.getText().toString().length());
                countryCodeText.setText(ccode);
            } else {
                // With no saved number the field is cleared and a code is picked from the network
                // country, falling back to the country of the device locale.
                phoneInput.setText(null);
                String countryIso = null;
                // Any failure while reading the country is logged, and the dial-code lookup still
                // runs with whatever countryIso holds, possibly null.
                try {
                    TelephonyManager tm = (TelephonyManager) phoneInput.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        countryIso = tm.getNetworkCountryIso();
                    }
                    // Without a SIM or a network the network country is empty, which counts as none
                    if (countryIso != null && countryIso.isEmpty()) {
                        countryIso = null;
                    }
                    if (countryIso == null) {
                        countryIso = phoneInput.getContext().getResources().getConfiguration().locale.getCountry();
                    }
                    ChatUtils.log("Current locale: " + countryIso);
                } catch (Exception ex) {
                    ChatUtils.logException(ex);
                }
                countryCodeText.setText(CountryCodes.getDialCode(countryIso));
            }
            // Posted so focus and the keyboard are requested after the view is attached and laid
            // out in the list.
            phoneInput.post(new Runnable() {
                @Override
                public void run() {
                    phoneInput.requestFocus();
                    ChatUtils.showKeyboard(phoneInput.getContext());
                }
            });
            // Checks the text just restored so a saved bad number shows its error again after a
            // rebind; empty text never counts as an error.
            final String text = phoneInput.getText().toString().trim();
            // Optional country prefix followed by a local number or a plain 8-11 digit number
            boolean error = text.length() > 0 && !(Pattern.compile("((?:\\+?\\d{1,3}[-. ]*)?(?:[(]?\\d{3}[-. )]*\\d{3}[-. ]*\\d{4,5}(?: *x\\d+)?|\\d{8,11}))").matcher(text).matches());
            showError(error, payload);
            // The three drawables round the code box on the left and the field and button on the
            // right so they read as one row; each radii pair runs top-left, top-right,
            // bottom-right, bottom-left.
            GradientDrawable doneButtonDrawable = new GradientDrawable();
            float buttonRadius = UiUtils.dpToPx(3.0F);
            doneButtonDrawable.setCornerRadii(new float[]{0, 0, buttonRadius, buttonRadius, buttonRadius, buttonRadius, 0, 0});
            doneButtonDrawable.setColor(ThemeUtils.getAttrColor(phoneInput.getContext(), R.attr.colorAccent));
            ViewCompat.setBackground(sendButton, doneButtonDrawable);
            GradientDrawable cardEdittextBg = new GradientDrawable();
            float rightRadius = UiUtils.dpToPx(4.0F);
            cardEdittextBg.setCornerRadii(new float[]{0, 0, rightRadius, rightRadius, rightRadius, rightRadius, 0, 0});
            cardEdittextBg.setColor(ThemeUtils.getAttrColor(phoneInput.getContext(), R.attr.siq_chat_card_button_backgroundcolor));
            ViewCompat.setBackground(phoneInput, cardEdittextBg);
            GradientDrawable countriesShape = new GradientDrawable();
            float leftRadius = UiUtils.dpToPx(4.0F);
            countriesShape.setCornerRadii(new float[]{leftRadius, leftRadius, 0, 0, 0, 0, leftRadius, leftRadius});
            countriesShape.setColor(ThemeUtils.getAttrColor(phoneInput.getContext(), R.attr.siq_chat_card_button_backgroundcolor));
            ViewCompat.setBackground(countryContainer, countriesShape);
            // Reads the number and code from the store, not from the views, so only text that went
            // through onTextChanged can be sent.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phone = null;
                    String ccode = null;
                    Hashtable<String, String> store = inputStore.getInputData();
                    if (store != null) {
                        phone = store.get("value");
                        ccode = store.get("ccode");
                    }
                    // Code and number are joined before matching; for example "+1" and
                    // "2025550123" give "+12025550123", which matches as prefix "+1" followed by
                    // 202, 555 and 0123.
                    if (phone != null && phone.trim().length() > 0 && (Pattern.compile("((?:\\+?\\d{1,3}[-. ]*)?(?:[(]?\\d{3}[-. )]*\\d{3}[-. ]*\\d{4,5}(?: *x\\d+)?|\\d{8,11}))").matcher(ccode.trim() + phone.trim()).matches())) {
                        Hashtable<String, String> action = new Hashtable<>();
                        action.put("type", "tel");
                        action.put("value", ccode.trim() + phone.trim());
                        // The joined string serves both as the visible message and as the action's
                        // value.
                        actionListener.sendMessage(ccode.trim() + phone.trim(), action);
                        // Clearing the store makes the next bind start empty and detect the
                        // country again.
                        inputStore.setInputData(null);
                    } else {
                        // Shows the payload's first error text, or the built-in phone error when
                        // the payload gives none.
                        showError(true, payload);
                    }
                }
            });
            countryContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Casts the view's context, so the card must live inside an AppCompatActivity
                    // for the dialog to open.
                    final AlertDialog.Builder builder = new AlertDialog.Builder((AppCompatActivity) v.getContext());
                    LayoutInflater inflater = ((AppCompatActivity) v.getContext()).getLayoutInflater();
                    View view = inflater.inflate(R.layout.siq_dialog_phone_countries, null);
                    builder.setView(view);
                    final EditText search = (EditText) view.findViewById(R.id.siq_chat_card_input_phone_countries_search);
                    search.setTypeface(UiUtils.getRegularTypeface());
                    final RecyclerView countryList = (RecyclerView) view.findViewById(R.id.siq_chat_card_input_phone_countries);
                    final AlertDialog dialog = builder.create();
                    // Selecting a row writes its label to the code view and into the store,
                    // keeping any typed number, then closes the dialog.
                    final CountriesAdapter adapter = new CountriesAdapter(countries, new CountrySelectListener() {
                        @Override
                        public void onCountrySelected(LabelledValue option) {
                            countryCodeText.setText(option.getLabel());
                            Hashtable<String, String> store = inputStore.getInputData();
                            if (store == null) {
                                store = new Hashtable<>();
                            }
                            store.put("ccode", option.getLabel());
                            inputStore.setInputData(store);
                            dialog.dismiss();
                        }
                    });
                    countryList.setAdapter(adapter);
                    countryList.setHasFixedSize(true);
                    countryList.setLayoutManager(new LinearLayoutManager(v.getContext()));
                    // Each change of the search text replaces the list: a non-empty trimmed query
                    // filters through searchCountries, and an empty one restores the full list.
                    search.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            if (charSequence.toString().trim().length() > 0) {
                                adapter.setCountries(CountryCodes.searchCountries(charSequence.toString().trim()));
                            } else {
                                adapter.setCountries(CountryCodes.getCountries());
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                    dialog.show();
                    InputMethodManager imm = (InputMethodManager) countryCodeText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the soft keyboard open once the dialog is showing.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });
        } else {
            phoneInputParent.setVisibility(View.GONE);
        }
        // Full width while the input row or the image is shown, otherwise wrap the content
        if (wrapContent) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            phoneContainer.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            phoneContainer.setLayoutParams(params);
        }
    }

    /**
     * Called only from the branch where the payload has an input, since getInput is dereferenced
     * when error is true; the first server error text wins over the built-in message.
     */
    private void showError(boolean error, MessagePayload payload) {
        if (error) {
            errorView.setVisibility(View.VISIBLE);
            ArrayList<String> errors = payload.getInput().getErrors();
            if (errors != null && errors.size() > 0) {
                errorView.setText(String.valueOf(errors.get(0)));
            } else {
                errorView.setText(R.string.livechat_messages_prechatform_traditional_phone_error);
            }
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {

    }

    /**
     * Each edit saves the whole text together with the code currently shown, so a detected code is
     * stored with the first keystroke; other keys in the table are kept.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        Hashtable<String, String> store = inputStore.getInputData();
        if (store == null) {
            store = new Hashtable<>();
        }
        store.put("value", text.toString());
        store.put("ccode", countryCodeText.getText().toString());
        inputStore.setInputData(store);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any edit hides the error until the next check on send or rebind.
        errorView.setVisibility(View.GONE);
    }

    /**
     * While attached, the setText calls in bind also fire onTextChanged and rewrite the store.
     */
    public void removeInputWatcher() {
        phoneInput.removeTextChangedListener(this);
    }

    public void addInputWatcher() {
        phoneInput.addTextChangedListener(this);
    }

    /**
     * Feeds the country dialog; setCountries swaps in the list it is given and redraws every row.
     */
    class CountriesAdapter extends RecyclerView.Adapter<CountriesAdapter.CountryViewHolder> {

        ArrayList<LabelledValue> countries;
        CountrySelectListener listener;

        CountriesAdapter(ArrayList<LabelledValue> countries, CountrySelectListener listener) {
            this.countries = countries;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            // A null list shows as empty rather than failing.
            return countries == null ? 0 : countries.size();
        }

        @Override
        public void onBindViewHolder(final CountryViewHolder holder, int position) {
            final LabelledValue country = countries.get(position);
            // Each row shows the sort key with the label in parentheses; the label is what
            // selection writes as the code.
            holder.nameText.setText(country.getSortKey() + "(" + country.getLabel() + ")");
            holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCountrySelected(country);
                }
            });
        }

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_item_countries, parent, false);
            CountryViewHolder holder = new CountryViewHolder(view);
            return holder;
        }

        public void setCountries(ArrayList<LabelledValue> countries) {
            this.countries = countries;
            notifyDataSetChanged();
        }

        public class CountryViewHolder extends RecyclerView.ViewHolder {

            LinearLayout parentLayout;
            TextView nameText;

            public CountryViewHolder(View itemView) {
                super(itemView);
                parentLayout = (LinearLayout) itemView.findViewById(R.id.siq_countries_parent);
                nameText = (TextView) itemView.findViewById(R.id.siq_countries_name);
                nameText.setTypeface(UiUtils.getRegularTypeface());
                nameText.setTextColor(ThemeUtils.getAttrColor(nameText.getContext(), R.attr.siq_forms_phone_code_list_text_color));
            }
        }

    }

    /**
     * Lets a tapped row hand its country back to the dialog that built the adapter.
     */
    interface CountrySelectListener {
        void onCountrySelected(LabelledValue country);
    }

}
