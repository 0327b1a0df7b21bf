/*
 * Builds a date-picker screen from a card payload, passed as the "data" argument and parsed from
 * JSON into the payload's calendar. On the done tap it formats the picked date, passes it and a
 * type/value map to the result listener if one is set, and pops itself off the back stack.
 */
package com.zoho.livechat.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.ui.attachment.CalendarResultListener;

import java.util.Hashtable;
import java.util.Locale;

/**
 * A calendar card's date picker, over the chat: the picked date ("dd/MM/yyyy") is the answer,
 * with the card's calendar type.
 */
public class CalendarFragment extends Fragment {

    private CalendarResultListener listener;

    public void setResultListener(CalendarResultListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.siq_fragment_calendar, container, false);
        view.setBackgroundColor(ThemeUtils.getAttrColor(view.getContext(), R.attr.siq_backgroundcolor));
        // getArguments() must hold "data" as a JSON object. The calendar may be null, in which
        // case the default title and the "date" type are used.
        final MessagePayload.Calendar calendar = new MessagePayload((Hashtable) JsonParser.parse(getArguments().getString("data"))).getCalendar();
        TextView title = view.findViewById(R.id.siq_calendar_title);
        title.setText(calendar == null || calendar.getTitle() == null ? getString(R.string.livechat_widgets_calendar_schedule) : calendar.getTitle());
        final DatePicker picker = view.findViewById(R.id.siq_calendar_picker);
        view.findViewById(R.id.siq_calendar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months count from 0, hence the + 1, so a month index of 2 is written
                // as 03. Locale.ROOT keeps the digits ASCII whatever the device locale.
                String date = String.format(Locale.ROOT, "%02d/%02d/%04d", picker.getDayOfMonth(), picker.getMonth() + 1, picker.getYear());
                Hashtable<String, String> data = new Hashtable<>();
                data.put("type", calendar == null ? "date" : calendar.getType());
                data.put("value", date);
                if (listener != null) {
                    listener.onResult(date, data);
                }
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

}
