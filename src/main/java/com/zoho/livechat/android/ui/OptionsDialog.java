/*
 * Shows the caller's option strings as a multi-choice dialog. When OK is pressed it removes the
 * unticked entries from that same list and only then calls the listener. Cancel goes straight to
 * the listener and leaves the list unchanged.
 */
package com.zoho.livechat.android.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zoho.livechat.android.R;

import java.util.ArrayList;

/**
 * Lets the visitor pick several of the bot's options. On OK the options list keeps only the
 * picked ones; the listener hears which button was pressed.
 */
public class OptionsDialog {

    private final Context context;

    private final DialogInterface.OnClickListener listener;

    private ArrayList<String> options = new ArrayList<>();

    public OptionsDialog(Context context, DialogInterface.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setOptions(ArrayList<String> options) {
        this.options = options;
    }

    public void show() {
        // Every box starts unticked, and each index matches an index in options.
        final boolean[] checked = new boolean[options.size()];
        new AlertDialog.Builder(context)
                .setMultiChoiceItems(options.toArray(new String[0]), checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.livechat_common_ok, (dialog, which) -> {
                    // The loop walks backwards so that removals don't shift indices still to be
                    // checked. For example, with [a,b,c] and only b ticked, it removes c at index
                    // 2, then a at index 0, leaving [b].
                    for (int i = checked.length - 1; i >= 0; i--) {
                        if (!checked[i]) {
                            options.remove(i);
                        }
                    }
                    // The listener runs after the pruning, so it sees only the picked options.
                    listener.onClick(dialog, which);
                })
                .setNegativeButton(R.string.livechat_requestlog_negative_button, listener)
                .show();
    }

}
