/*
 * Flattens slot groups into a single list, with each date header followed by its slots. The length
 * of a row's array is also its view type: 1 for a header and 2 for a slot. Tapping a slot records
 * its position and redraws the list so the highlight moves. getSelectedSlot joins the picked
 * slot's date and time.
 */
package com.zoho.livechat.android.ui.home;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.model.SlotGroup;
import com.zoho.livechat.android.settings.UiUtils;

import java.util.ArrayList;

/**
 * A time-slot card's slots under their dates; a tap picks one slot.
 */
public class SlotAdapter extends RecyclerView.Adapter<SlotAdapter.RowHolder> {

    /** The rows in order: a date (a String[] of one) or a slot (date, time). */
    private final ArrayList<String[]> rows = new ArrayList<>();

    /**
     * A value of -1 means no slot is picked yet.
     */
    private int selected = -1;

    public SlotAdapter(ArrayList<SlotGroup> groups) {
        for (SlotGroup group : groups) {
            rows.add(new String[]{group.getDate()});
            for (Object slot : group.getSlots()) {
                // For example, a group dated Mon with slots 10:00 and 11:00 gives the rows [Mon],
                // [Mon, 10:00] and [Mon, 11:00].
                rows.add(new String[]{group.getDate(), ChatUtils.getString(slot)});
            }
        }
    }

    /**
     * "<date> <time>" of the picked slot, or "".
     */
    public String getSelectedSlot() {
        // Picking row 2 above gives "Mon 11:00".
        return selected < 0 ? "" : rows.get(selected)[0] + " " + rows.get(selected)[1];
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).length;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setPadding(UiUtils.dpToPx(16), UiUtils.dpToPx(12), UiUtils.dpToPx(16), UiUtils.dpToPx(12));
        // Headers are start-aligned and bold, while slots are centred and regular.
        text.setGravity(viewType == 1 ? Gravity.START : Gravity.CENTER);
        text.setTypeface(viewType == 1 ? UiUtils.getBoldTypeface() : UiUtils.getRegularTypeface());
        return new RowHolder(text);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        String[] row = rows.get(position);
        // The last element is the date for a header row and the time for a slot row.
        holder.text.setText(row[row.length - 1]);
        if (row.length == 2) {
            boolean picked = position == selected;
            holder.text.setTextColor(picked ? ThemeUtils.getAttrColor(holder.text.getContext(), R.attr.siq_chat_card_button_textcolor) : ThemeUtils.getAttrColor(holder.text.getContext(), android.R.attr.textColorPrimary));
            // Unpicked rows get background 0 so that a recycled holder loses any earlier
            // highlight.
            holder.text.setBackgroundColor(picked ? ThemeUtils.getAttrColor(holder.text.getContext(), R.attr.siq_chat_card_button_backgroundcolor) : 0);
            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selected = holder.getAdapterPosition();
                    // Redrawing every row clears the old pick's colours as well as showing the new
                    // one. Header holders are a separate view type, so they never get this click
                    // listener.
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {

        final TextView text;

        RowHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }

}
