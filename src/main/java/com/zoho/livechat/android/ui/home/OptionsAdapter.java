/*
 * Shows the attach menu's options as a RecyclerView list. The caller fills the menu with addOption
 * and sets a click listener. Each row is inflated from siq_item_menu_option and shows the option's
 * icon and title. A tap reports only the row's position, and the caller maps it back to its
 * MenuOption with getOption.
 */
package com.zoho.livechat.android.ui.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.MenuOption;

import java.util.ArrayList;

/**
 * The attach menu's options: an icon and a title each.
 */
public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final ArrayList<MenuOption> options = new ArrayList<>();

    private OnItemClickListener listener;

    /**
     * No notify call follows here, so the RecyclerView shows the new row only when it next lays
     * out or is notified.
     */
    public void addOption(MenuOption option) {
        options.add(option);
    }

    public MenuOption getOption(int position) {
        return options.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OptionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_item_menu_option, parent, false));
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        MenuOption option = options.get(position);
        holder.icon.setImageResource(option.getIconRes());
        holder.title.setText(option.getTitle());
        // The position and the listener are both read when the tap happens, not when the row is
        // bound. This keeps the position correct if rows move after binding, and lets the listener
        // be set after binding.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    static class OptionHolder extends RecyclerView.ViewHolder {

        final ImageView icon;

        final TextView title;

        OptionHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.siq_option_icon);
            title = view.findViewById(R.id.siq_option_title);
        }
    }

}
