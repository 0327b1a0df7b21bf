/*
 * Shows a chat card with a title, an optional image and, when actions are allowed, a drop-down
 * field that opens a dialog listing the payload's options with checkboxes, a search box and chips
 * for the current choice. bindCardData fills the card and orders the options by their "value"
 * entries, and each tap on the field builds a new dialog and a new DropdownAdapter. The row
 * handlers, the chip cancel icons and the submit and cancel buttons all read and change one shared
 * selectedLabels list and the selectedLabel preselection. Row taps and chip removals go through
 * SelectionListener to redraw the chips, and submit sends the joined labels and a "drop-down"
 * table through the CardActionListener.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;
import com.zoho.livechat.android.ui.customviews.FlowLayout;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * bindCardData must run before the drop-down field is tapped, since the click handler it installs
 * reads options, the selection limits and submitText from this holder.
 */
public class DropdownCardViewHolder extends MessageViewHolder {

    private TextView titleView;
    private ImageView imageView;
    private LinearLayout typeLayout;
    private LinearLayout dropdownParent;
    private TextView dropdownEditText;
    private ImageView dropdownButton;
    /**
     * Options in display order, rebuilt on each bind; the dialog's adapter shows this list or a
     * filtered copy of it.
     */
    private ArrayList<Hashtable> options = new ArrayList<>();
    /**
     * Labels chosen in the open dialog. Adapter rows, chips, submit and cancel all share this one
     * list, and it is emptied when the dialog opens, on submit and on cancel.
     */
    private ArrayList<String> selectedLabels = new ArrayList<>();
    /**
     * Created anew each time the dialog opens, so refreshAdapter only works after the field has
     * been tapped at least once.
     */
    DropdownAdapter adapter = null;
    /**
     * When false a tap replaces the whole selection with the tapped label; when true each label
     * toggles on its own.
     */
    boolean multiSelect = true;
    /**
     * Zero means no upper limit; otherwise a label that would go past it is refused with a toast,
     * e.g. with 2 and two labels chosen a third tap adds nothing.
     */
    int maxSelection = 0;
    /**
     * Checked only on submit, and only when at least one label is chosen.
     */
    int minSelection = 0;
    /**
     * The label marked "selected" in the payload. It is set only when applyPreselection is true, and with
     * several marked options the last one wins.
     */
    String selectedLabel = null;
    /**
     * Used as the dialog's submit caption only when non-empty; otherwise the layout's own text
     * stays.
     */
    private String submitText;
    private CardClickListener clickListener;
    private CardActionListener submitListener;

    /**
     * Looks up and styles the card's views once; the card starts at the maximum suggestion width,
     * and each bind sets its final width.
     */
    public DropdownCardViewHolder(View view, boolean isSender, CardActionListener listener, ChatMessagesAdapter store, CardClickListener clickListener) {
        super(view, isSender);
        this.clickListener = clickListener;
        submitListener = listener;
        typeLayout = view.findViewById(R.id.siq_chat_card_type_dropdown);
        typeLayout.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView = view.findViewById(R.id.siq_chat_card_image);
        titleView = view.findViewById(R.id.siq_chat_card_text);
        titleView.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(titleView);
        dropdownEditText = view.findViewById(R.id.siq_chat_card_dropdown_edittext);
        dropdownEditText.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getAttrColor(dropdownEditText.getContext(), R.attr.siq_chat_card_button_backgroundcolor), UiUtils.dpToPx(4f),0,Color.TRANSPARENT));
        dropdownEditText.setTypeface(UiUtils.getRegularTypeface());
        dropdownParent = view.findViewById(R.id.siq_chat_card_dropdown_parent);
        dropdownButton = view.findViewById(R.id.siq_chat_card_dropdown_button);
        dropdownButton.setColorFilter(ThemeUtils.getAttrColor(dropdownButton.getContext(),R.attr.siq_dropdown_downarrow_iconcolor), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Rebinds every row so the checkboxes follow selectedLabels.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * The listener is passed along with the labels so the chip code can call itself again after
     * putting the preselected label back.
     */
    interface SelectionListener {
        void onSelectionChanged(ArrayList<String> selectedLabels, SelectionListener listener);
    }

    /**
     * The checked state of a row is not stored per row but read from the enclosing holder's
     * selectedLabels on each bind, so a rebind always shows the current selection.
     */
    class DropdownAdapter extends RecyclerView.Adapter<DropdownAdapter.OptionViewHolder> {

        /**
         * The list on screen: either the holder's options or a filtered copy handed in by
         * updateItems.
         */
        ArrayList<Hashtable> items;
        SelectionListener listener;

        public class OptionViewHolder extends RecyclerView.ViewHolder {

            AppCompatCheckBox checkBox;
            TextView labelView;
            RelativeLayout itemContainer;

            public OptionViewHolder(View itemView) {
                super(itemView);
                itemContainer = itemView.findViewById(R.id.siq_dropdown_item_parent);
                checkBox = itemView.findViewById(R.id.siq_dropdown_checkbox);
                labelView = itemView.findViewById(R.id.siq_dropdown_label_name);
                labelView.setTypeface(UiUtils.getRegularTypeface());
                labelView.setTextColor(ThemeUtils.getAttrColor(labelView.getContext(),R.attr.siq_forms_phone_code_list_text_color));
            }

        }

        DropdownAdapter(ArrayList<Hashtable> items, SelectionListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_item_dropdown, parent, false);
            return new OptionViewHolder(view);

        }

        @Override
        public void onBindViewHolder(@NonNull final OptionViewHolder holder, int position) {
            final Hashtable option = items.get(position);
            holder.labelView.setText(ChatUtils.getString(option.get("label")));

            // A row counts as chosen when its label text is in selectedLabels; the test is exact,
            // so labels differing only in case are distinct here.
            if (!selectedLabels.contains(ChatUtils.getString(option.get("label")))) {
                holder.checkBox.setChecked(false);
            } else {
                holder.checkBox.setChecked(true);
                // Each bind of a ticked row redraws the chips, so a label put into the list before
                // the dialog shows gets its chip once its row is bound.
                listener.onSelectionChanged(selectedLabels, listener);
            }
            // Row taps and checkbox taps run the same steps, so both handlers have to be changed
            // together.
            holder.itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (multiSelect) {
                        if (!selectedLabels.contains(ChatUtils.getString(option.get("label")))) {
                            // With maxSelection 3 and three labels chosen, size equals the limit
                            // and the tap only shows the toast.
                            if (maxSelection != 0 && selectedLabels.size() == maxSelection) {
                                Toast.makeText(holder.itemContainer.getContext(), R.string.livechat_widgets_select_limit_exceed, Toast.LENGTH_SHORT).show();
                            } else {
                                holder.checkBox.setChecked(true);
                                selectedLabels.add(ChatUtils.getString(option.get("label")));
                            }
                        } else {
                            holder.checkBox.setChecked(false);
                            selectedLabels.remove(ChatUtils.getString(option.get("label")));
                            // Clearing the preselection when its label is unticked stops the chip
                            // listener from adding it straight back; the match ignores case.
                            if (selectedLabel != null && selectedLabel.equalsIgnoreCase(ChatUtils.getString(option.get("label"))))
                                selectedLabel = null;
                        }
                    } else {
                        // Single choice: a new label replaces everything, and tapping the chosen
                        // one leaves nothing chosen.
                        if (!selectedLabels.contains(ChatUtils.getString(option.get("label")))) {
                            selectedLabels.clear();
                            // The old preselection is dropped too, or the chip listener would add
                            // it back next to the new label.
                            selectedLabel = null;
                            selectedLabels.add(ChatUtils.getString(option.get("label")));
                            holder.checkBox.setChecked(true);
                        } else {
                            selectedLabels.clear();
                            holder.checkBox.setChecked(false);
                            if (selectedLabel != null && selectedLabel.equalsIgnoreCase(ChatUtils.getString(option.get("label"))))
                                selectedLabel = null;
                        }
                        // Rebinds all rows so the previously ticked row loses its check; in
                        // multi-select only the tapped row changes, so no refresh is needed there.
                        adapter.notifyDataSetChanged();
                    }
                    // outerHolder().selectedLabels is the same list as selectedLabels; the
                    // listener redraws the chips from it.
                    listener.onSelectionChanged(outerHolder().selectedLabels, listener);
                }
            });
            // A CheckBox toggles itself before its click listener runs, so every branch sets the
            // checked state explicitly to match selectedLabels.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (multiSelect) {
                        if (!selectedLabels.contains(ChatUtils.getString(option.get("label")))) {
                            if (maxSelection != 0 && selectedLabels.size() == maxSelection) {
                                Toast.makeText(holder.itemContainer.getContext(), R.string.livechat_widgets_select_limit_exceed, Toast.LENGTH_SHORT).show();
                                // Undoes the toggle the checkbox already made, since the label was
                                // refused.
                                holder.checkBox.setChecked(false);
                            } else {
                                holder.checkBox.setChecked(true);
                                selectedLabels.add(ChatUtils.getString(option.get("label")));
                            }
                        } else {
                            holder.checkBox.setChecked(false);
                            selectedLabels.remove(ChatUtils.getString(option.get("label")));
                            if (selectedLabel != null && selectedLabel.equalsIgnoreCase(ChatUtils.getString(option.get("label"))))
                                selectedLabel = null;
                        }
                    } else {
                        if (!selectedLabels.contains(ChatUtils.getString(option.get("label")))) {
                            selectedLabels.clear();
                            selectedLabel = null;
                            selectedLabels.add(ChatUtils.getString(option.get("label")));
                            holder.checkBox.setChecked(true);
                        } else {
                            selectedLabels.clear();
                            holder.checkBox.setChecked(false);
                            if (selectedLabel != null && selectedLabel.equalsIgnoreCase(ChatUtils.getString(option.get("label"))))
                                selectedLabel = null;
                        }
                        adapter.notifyDataSetChanged();
                    }
                    listener.onSelectionChanged(outerHolder().selectedLabels, listener);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows.
            if (items == null)
                return 0;
            return items.size();
        }

        /**
         * Swaps in the given list as is and rebinds all rows; the search box uses it.
         */
        public void updateItems(ArrayList<Hashtable> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Gives the anonymous click handlers a handle on the enclosing holder.
         */
        final DropdownCardViewHolder outerHolder() {
            return DropdownCardViewHolder.this;
        }
    }

    /**
     * Keeps the options whose label contains query as a literal, case-insensitive substring, in
     * their original order, and returns them in a new list. Pattern.quote makes characters such as
     * '.' match only themselves, so "a.b" matches "xA.By" but not "axb". The query is not trimmed
     * here.
     */
    public ArrayList<Hashtable> filterOptions(CharSequence query, ArrayList<Hashtable> options) {
        ArrayList<Hashtable> items = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            final Hashtable option = options.get(i);
            Pattern pattern = Pattern.compile(Pattern.quote(query.toString()), Pattern.CASE_INSENSITIVE);
            // Every option needs a "label" entry, since toString is called on it directly.
            Matcher matcher = pattern.matcher(option.get("label").toString());
            if (matcher.find()) {
                items.add(option);
            }
        }
        return items;
    }

    /**
     * Runs on each bind of this holder: resets the preselection, shows or hides the image and the
     * drop-down, and rebuilds the options and selection settings from the payload only when the
     * drop-down is shown.
     */
    public void bindCardData(ChatItem item, final ChatMessage chatMessage, boolean hasActions, boolean applyPreselection) {
        super.bind(item, chatMessage, hasActions);
        // Reset so a preselection from the message bound earlier to this holder does not carry
        // over.
        selectedLabel = null;

        ChatMessagesAdapter.setMessageText(titleView, chatMessage.getMessage(),true);
        // The title may use the card's maximum width less 28dp.
        titleView.setMaxWidth(getMaxSuggestionWidth()-UiUtils.dpToPx(28f));
        // the card only wraps its content when it has neither an image nor a dropdown
        boolean wrap = true;
        MessagePayload payload = chatMessage.getPayload();
        // The image shows only when payload, image and URL are all present, and loads with a 12f
        // corner radius.
        if (payload != null && payload.getImage() != null && payload.getImage().getUrl() != null) {
            imageView.setVisibility(View.VISIBLE);
            wrap = false;
            ImageLoader.loadRoundedImage(imageView, payload.getImage().getUrl(), 12.0f);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // Set even when the image is hidden; a tap hands the message to the CardClickListener.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onImageClick(chatMessage);
            }
        });

        // The drop-down appears only when hasActions is true and the payload has an input. In every
        // other case it is hidden.
        if(hasActions && payload != null && payload.getInput() != null){
            wrap = false;
            dropdownParent.setVisibility(View.VISIBLE);
            // The field keeps showing the placeholder; chosen labels are never written into it.
            dropdownEditText.setText(payload.getInput().getPlaceholder());
            ArrayList<Hashtable> payloadOptions = payload.getInput().getOptions();
            // A fresh list on each bind, so options of an earlier message never mix in.
            options = new ArrayList<>();
            // each option is placed at the position given by its "value", or appended when that position is out of range
            for(int i = 0; i < payloadOptions.size(); i++){
                Hashtable option = payloadOptions.get(i);
                int index = ChatUtils.getInteger(option.get("value"));
                // Options start empty, so a "value" only goes before an entry already added. With
                // values 0, 1, 0 the first two are appended (0 is not below size 0, 1 is not below
                // size 1) and the third goes before the first, so no option is lost.
                if(index >= 0 && index < options.size()){
                    options.add(index, option);
                }
                else{
                    options.add(option);
                }
                if(option.containsKey("selected") && applyPreselection && ChatUtils.getBoolean(option.get("selected")))
                    selectedLabel = ChatUtils.getString(option.get("label"));
            }
            // The dialog's handlers read these fields when tapped, not when bound.
            multiSelect = payload.getInput().isMultiple();
            maxSelection = payload.getInput().getMaxSelection();
            minSelection=payload.getInput().getMinSelection();
            submitText = payload.getInput().getSubmitLabel();
            // Captured at bind time, so each opening of the dialog puts this label back even after
            // a chip removal or row tap has cleared selectedLabel.
            final String preselected = selectedLabel;
            dropdownParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each opening starts from an empty selection; nothing chosen in a cancelled
                    // or earlier dialog survives.
                    selectedLabels.clear();
                    // The view's context has to be an AppCompatActivity, or the cast throws
                    // ClassCastException.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder((AppCompatActivity) v.getContext());
                    View alertLayout = ((AppCompatActivity)v.getContext()).getLayoutInflater().inflate(R.layout.siq_dialog_dropdown,null);
                    alertDialogBuilder.setView(alertLayout);
                    RelativeLayout parent = alertLayout.findViewById(R.id.siq_dialog_dropdown_parent);
                    parent.getBackground().setColorFilter(ThemeUtils.getAttrColor(parent.getContext(),R.attr.siq_dialog_backgroundcolor),PorterDuff.Mode.SRC_ATOP);
                    // setClipToOutline exists only from API 21, so children are clipped to the
                    // background's outline only there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        parent.setClipToOutline(true);
                    }
                    View separatorView = alertLayout.findViewById(R.id.siq_dialog_dropdown_separatorview);
                    FlowLayout flowLayout = alertLayout.findViewById(R.id.siq_dropdown_flowlayout);
                    TextView submit = alertLayout.findViewById(R.id.siq_dialog_dropdown_submit);
                    if(submitText!=null && submitText.length()>0)
                        submit.setText(submitText);
                    submit.setTypeface(UiUtils.getBoldTypeface());
                    // Submit starts in the tertiary text color and turns to the accent color once
                    // any chip is drawn.
                    submit.setTextColor(ThemeUtils.getAttrColor(submit.getContext(),android.R.attr.textColorTertiary));
                    TextView cancel = alertLayout.findViewById(R.id.siq_dialog_dropdown_cancel);
                    cancel.setTypeface(UiUtils.getBoldTypeface());
                    cancel.setTextColor(ThemeUtils.getAttrColor(cancel.getContext(),android.R.attr.textColorTertiary));
                    EditText searchView = alertLayout.findViewById(R.id.siq_dialog_dropdown_searchview);
                    searchView.setTypeface(UiUtils.getRegularTypeface());
                    RelativeLayout submitParentLayout = alertLayout.findViewById(R.id.siq_dialog_dropdown_submit_parent);
                    submitParentLayout.getBackground().setColorFilter(ThemeUtils.getAttrColor(submitParentLayout.getContext(),R.attr.siq_dialog_backgroundcolor),PorterDuff.Mode.SRC_ATOP);
                    final TextView emptyView = alertLayout.findViewById(R.id.siq_dropdown_emptyview_text);
                    // Hidden until a search finds nothing.
                    emptyView.setVisibility(View.GONE);
                    RecyclerView recyclerView = alertLayout.findViewById(R.id.siq_dialog_dropdown_recyclerview);
                    final AlertDialog dialog = alertDialogBuilder.create();
                    // A transparent window background, so only the inflated layout's tinted
                    // background is seen.
                    if(dialog.getWindow()!=null)
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // The preselected label goes in before the adapter exists, so its row binds
                    // ticked and draws its chip.
                    if(preselected!=null && preselected.length()>0 && !selectedLabels.contains(preselected)) {
                        selectedLabels.add(preselected);
                    }
                    adapter = new DropdownAdapter(options, new SelectionListener() {
                        @Override
                        public void onSelectionChanged(ArrayList<String> selectedLabels, SelectionListener listener) {
                            // rebuilds the chips shown for the current selection
                            String selectedLabel = DropdownCardViewHolder.this.selectedLabel;
                            // Each redraw starts from an empty chip area: separator shown, chips
                            // hidden and submit greyed, which is what stays when nothing is
                            // chosen.
                            flowLayout.removeAllViews();
                            separatorView.setVisibility(View.VISIBLE);
                            flowLayout.setVisibility(View.GONE);
                            submit.setTextColor(ThemeUtils.getAttrColor(submit.getContext(),android.R.attr.textColorTertiary));
                            // If the preselection is still set but missing from the list, it is
                            // put back and the listener calls itself; that inner call finds the
                            // label present and draws every chip.
                            if(selectedLabel!=null && selectedLabel.length()>0 && !selectedLabels.contains(selectedLabel)){
                                selectedLabels.add(selectedLabel);
                                submit.setTextColor(ThemeUtils.getAttrColor(submit.getContext(),R.attr.colorAccent));
                                View v = LayoutInflater.from(itemView.getContext()).inflate(R.layout.siq_dropdown_item_chipview,null);
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                                final LinearLayout chipviewLayout = v.findViewById(R.id.siq_dropdown_chipview_layout);
                                chipviewLayout.setLayoutParams(lp);
                                chipviewLayout.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT,ThemeUtils.getAttrColor(chipviewLayout.getContext(),R.attr.siq_dialog_backgroundcolor), UiUtils.dpToPx(20f),UiUtils.dpToPx(1.5f),ThemeUtils.getAttrColor(chipviewLayout.getContext(),R.attr.siq_dropdown_chipview_strokecolor)));
                                ImageView cancelImage = v.findViewById(R.id.siq_dropdown_chipview_icon);
                                cancelImage.setColorFilter(ThemeUtils.getAttrColor(cancelImage.getContext(),R.attr.siq_cancel_iconcolor));
                                final TextView chipText = v.findViewById(R.id.siq_dropdown_chipview_text);
                                chipText.setTextColor(ThemeUtils.getAttrColor(chipText.getContext(),android.R.attr.textColorPrimary));
                                chipText.setTypeface(UiUtils.getRegularTypeface());
                                chipText.setText(selectedLabel);
                                separatorView.setVisibility(View.INVISIBLE);
                                flowLayout.setVisibility(View.VISIBLE);
                                flowLayout.addView(v);
                                cancelImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        refreshAdapter();
                                        if(!selectedLabels.contains(ChatUtils.getString(chipText.getText())))
                                            selectedLabels.add(ChatUtils.getString(chipText.getText()));
                                        else
                                            selectedLabels.remove(ChatUtils.getString(chipText.getText()));
                                    }
                                });
                                listener.onSelectionChanged(selectedLabels,listener);
                                // That call's chips are removed, so the loop draws each label once
                                flowLayout.removeAllViews();
                            }

                            // One chip per chosen label, in the order they were chosen; any chip
                            // swaps the separator for the chip area.
                            for(int i = 0; i < selectedLabels.size(); i++){
                                submit.setTextColor(ThemeUtils.getAttrColor(submit.getContext(),R.attr.colorAccent));
                                View v = LayoutInflater.from(itemView.getContext()).inflate(R.layout.siq_dropdown_item_chipview,null);
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                                final LinearLayout chipviewLayout = v.findViewById(R.id.siq_dropdown_chipview_layout);
                                chipviewLayout.setLayoutParams(lp);
                                chipviewLayout.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT,ThemeUtils.getAttrColor(chipviewLayout.getContext(),R.attr.siq_dialog_backgroundcolor), UiUtils.dpToPx(20f),UiUtils.dpToPx(1.5f),ThemeUtils.getAttrColor(chipviewLayout.getContext(),R.attr.siq_dropdown_chipview_strokecolor)));
                                ImageView cancelImage = v.findViewById(R.id.siq_dropdown_chipview_icon);
                                cancelImage.setColorFilter(ThemeUtils.getAttrColor(cancelImage.getContext(),R.attr.siq_cancel_iconcolor));
                                final TextView chipText = v.findViewById(R.id.siq_dropdown_chipview_text);
                                chipText.setTextColor(ThemeUtils.getAttrColor(chipText.getContext(),android.R.attr.textColorPrimary));
                                chipText.setTypeface(UiUtils.getRegularTypeface());
                                chipText.setText(selectedLabels.get(i));
                                separatorView.setVisibility(View.INVISIBLE);
                                flowLayout.setVisibility(View.VISIBLE);
                                flowLayout.addView(v);
                                cancelImage.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                    public void onClick(View v) {
                                        // Rows rebind so the removed label's checkbox clears.
                                        refreshAdapter();
                                        // Toggles the chip's label; it is normally present, so it
                                        // is removed.
                                        if(!selectedLabels.contains(ChatUtils.getString(chipText.getText())))
                                            selectedLabels.add(ChatUtils.getString(chipText.getText()));
                                        else
                                            selectedLabels.remove(ChatUtils.getString(chipText.getText()));
                                        // The preselected label's chip also drops the preselection, so
                                        // the label is not added back
                                        if (ChatUtils.getString(chipText.getText()).equalsIgnoreCase(DropdownCardViewHolder.this.selectedLabel))
                                            DropdownCardViewHolder.this.selectedLabel = null;
                                        // Redraws the chips without the removed label.
                                        listener.onSelectionChanged(selectedLabels,listener);
                                    }
                                });
                            }
                        }
                    });
                    recyclerView.setAdapter(adapter);
                    // Fixed size lets the list skip measuring itself again when its contents
                    // change.
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));
                    searchView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Whitespace-only input shows the full list; otherwise the untrimmed
                            // text is matched, so "red " with a trailing space only matches labels
                            // containing "red ".
                            if (s.toString().trim().length() > 0) {
                                // No match shows the empty view while the list itself becomes
                                // empty.
                                if(filterOptions(s,options).size() == 0){
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                                else{
                                    emptyView.setVisibility(View.GONE);
                                }
                                adapter.updateItems(filterOptions(s,options));
                            } else{
                                // Clearing the search puts the full options list back.
                                adapter.updateItems(options);
                                emptyView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });

                    submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With nothing chosen a tap does nothing and the dialog stays open.
                            if(selectedLabels.size()>0 ) {
                                // Too few labels, e.g. one chosen with a minimum of 2, gives a
                                // toast and keeps the dialog open.
                                if(selectedLabels.size()<minSelection){
                                    Toast.makeText(itemView.getContext(),"Min selection is required",Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                dialog.dismiss();
                                // The table carries the type and the serialized label list, while
                                // the visible text joins the labels, so Red and Blue become "Red,
                                // Blue".
                                Hashtable selected = new Hashtable<>();
                                selected.put("type", "drop-down");
                                selected.put("value", JsonParser.serialize(selectedLabels));
                                submitListener.sendMessage(TextUtils.join(", ",selectedLabels),selected);
                                // Emptied after sending so no stale labels remain on the holder.
                                selectedLabels.clear();
                            }
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Throws the choice away; the next opening starts again from the
                            // bind-time preselection.
                            selectedLabels.clear();
                            dialog.dismiss();
                        }
                    });
                    // The window is sized after show, to the screen width and height each less
                    // 50dp.
                    dialog.show();
                    if(dialog.getWindow()!=null)
                        dialog.getWindow().setLayout(UiUtils.getScreenWidth() - UiUtils.dpToPx(50f), UiUtils.getScreenHeight() - UiUtils.dpToPx(50f));
                }
            });
        } else {
            dropdownParent.setVisibility(View.GONE);
        }
        // Wrap-content only when neither image nor drop-down is shown; otherwise the card takes
        // the maximum suggestion width.
        if (wrap) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            typeLayout.setLayoutParams(lp);
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            typeLayout.setLayoutParams(lp);
        }
    }
}
