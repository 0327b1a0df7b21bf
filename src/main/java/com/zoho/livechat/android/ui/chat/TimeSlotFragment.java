/*
 * Shows a dialog in which the user picks a time slot from a calendar payload, passed as a JSON
 * string under the "data" argument, and returns the pick through a TimeSlotCallback. onCreateView
 * inflates the layout and finds the views, then onActivityCreated parses the payload, sets the
 * toolbar title and hands the slot groups to SlotAdapter. It also shows a timezone row that opens
 * TimezonePickerFragment. The Done menu item reads the adapter's selection, builds a result table
 * holding the type and a serialized value, passes it with a display string to the callback, then
 * triggers the activity's back press.
 */
package com.zoho.livechat.android.ui.chat;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.model.SlotGroup;
import com.zoho.livechat.android.ui.attachment.TimeSlotCallback;
import com.zoho.livechat.android.ui.attachment.TimezoneListener;
import com.zoho.livechat.android.ui.home.SlotAdapter;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.CustomTypefaceSpan;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.utils.TimezoneUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class TimeSlotFragment extends DialogFragment {

    private Toolbar toolbar;
    private RecyclerView timeslotList;
    private RelativeLayout timezoneParent;
    TextView timezoneTitle, timezoneText;
    private SlotAdapter slotAdapter;
    /**
     * Set through setCallback and used without a null check when Done is pressed, so it must be
     * set before then.
     */
    private TimeSlotCallback callback;
    /**
     * Filled in onActivityCreated; the Done path dereferences it, so Done relies on the arguments
     * having been present.
     */
    private MessagePayload.Calendar calendar;
    /**
     * selectedDate is preset to today for the "timeslots" type; both are otherwise only assigned
     * from the adapter's selection when Done is pressed.
     */
    private String selectedSlot, selectedDate;
    /**
     * Holds the "gmt", "name" and "tz_name" entries read later; it is replaced when the user picks
     * a timezone in the picker.
     */
    private Map<String, Object> timezone;

    public void setCallback(TimeSlotCallback callback) {
        this.callback = callback;
    }

    /**
     * Fills the views found in onCreateView, so those fields must be set before this runs. If the
     * arguments are null, nothing is filled: there is no title, no list and no timezone row.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            Hashtable hashtable = (Hashtable) JsonParser.parse(arguments.getString("data"));
            MessagePayload messagePayload = new MessagePayload(hashtable);
            calendar = messagePayload.getCalendar();
            String title = calendar.getTitle();
            if (title == null) {
                toolbar.setTitle(R.string.livechat_widgets_timeslot_button);
            } else {
                toolbar.setTitle(title);
            }
            ((TextView) toolbar.getChildAt(0)).setTypeface(UiUtils.getRegularTypeface());
            ArrayList<SlotGroup> slotGroups = new ArrayList<>();
            // The "timeslots" type has one list of times, shown as a single group under today's
            // date; any other type supplies a map of date to slot list, and each key becomes one
            // group's label in the key set's iteration order.
            if (calendar.getType().equalsIgnoreCase("timeslots")) {
                // The date is formatted as dd/MM/yyyy in the default locale and kept in
                // selectedDate, so a "timeslots" submission always carries today's date.
                selectedDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                slotGroups.add(new SlotGroup(selectedDate, calendar.getSlots()));
            } else {
                for (Object date : calendar.getSlotsByDate().keySet()) {
                    slotGroups.add(new SlotGroup(String.valueOf(date), (ArrayList) calendar.getSlotsByDate().get(date)));
                }
            }
            slotAdapter = new SlotAdapter(slotGroups);
            timeslotList.setLayoutManager(new LinearLayoutManager(getContext()));
            timeslotList.setAdapter(slotAdapter);
            if (calendar.isTimezoneEnabled()) {
                timezoneParent.setVisibility(View.VISIBLE);
                timezoneTitle.setText(R.string.livechat_widgets_calendar_timezone);
                timezone = TimezoneUtils.getCurrentTimezone();
                // The row text is the GMT offset, a space, then the timezone name.
                String timezoneName = ChatUtils.getString(timezone.get("gmt")) + " " + ChatUtils.getString(timezone.get("name"));
                timezoneText.setText(timezoneName);
                // The picker is added over android.R.id.content and put on the back stack, so its
                // back press returns to this dialog. Its listener updates both the stored timezone
                // and the row text.
                timezoneParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fragmentManager = TimeSlotFragment.this.getActivity().getSupportFragmentManager();
                        TimezonePickerFragment timezonePickerFragment = new TimezonePickerFragment();
                        timezonePickerFragment.setListener(new TimezoneListener() {
                            @Override
                            public void onTimezoneSelected(Map<String, Object> timezone) {
                                TimeSlotFragment.this.timezone = timezone;
                                String timezoneName = ChatUtils.getString(timezone.get("gmt")) + " " + ChatUtils.getString(timezone.get("name"));
                                timezoneText.setText(timezoneName);
                            }
                        });
                        fragmentManager.beginTransaction().add(android.R.id.content, timezonePickerFragment).addToBackStack(null).commit();
                    }
                });
            } else {
                timezoneParent.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items the host already added, so only the calendar menu is
        // shown.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.siq_menu_calendar, menu);
        Typeface typeface = UiUtils.getRegularTypeface();
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(typeface);
        // When getContext() returns null, the first item keeps the title from the menu resource.
        if (getContext() != null) {
            String itemName = getContext().getString(R.string.livechat_widgets_done);
            SpannableString mNewTitle = new SpannableString(itemName);
            mNewTitle.setSpan(typefaceSpan, 0, mNewTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The first item of the calendar menu is retitled with the "done" string, spanned in
            // the regular typeface.
            menu.getItem(0).setTitle(mNewTitle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.siq_dialog_fragment_timeslot, viewGroup, false);
        toolbar = (Toolbar) view.findViewById(R.id.siq_dialog_toolbar);
        // setElevation exists only from API 21, so older devices keep a flat toolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(UiUtils.dpToPx(7.0F));
        }
        // The host activity is cast to AppCompatActivity; the cancel icon is picked by whether the
        // theme name is "LIGHT", ignoring case.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            if ("LIGHT".equalsIgnoreCase(ThemeUtils.getThemeName(toolbar.getContext()))) {
                actionBar.setHomeAsUpIndicator(R.drawable.salesiq_vector_cancel_light);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.salesiq_vector_cancel_dark);
            }
        }
        timezoneParent = (RelativeLayout) view.findViewById(R.id.siq_timeslot_tz_parent);
        timezoneTitle = view.findViewById(R.id.siq_tz_title);
        timezoneTitle.setTypeface(UiUtils.getBoldTypeface());
        timezoneText = view.findViewById(R.id.siq_tz);
        timezoneText.setTypeface(UiUtils.getRegularTypeface());
        timeslotList = (RecyclerView) view.findViewById(R.id.siq_timeslot_list);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.siq_submit) {
            // selectedSlot is only assigned further down, so on a first press the adapter must
            // hold a non-empty selection; otherwise nothing is sent and the item falls through to
            // the default handling.
            if ((selectedDate == null || selectedSlot == null) && (slotAdapter == null || slotAdapter.getSelectedSlot().length() <= 0)) {
                return super.onOptionsItemSelected(menuItem);
            }
            Hashtable<String, String> hashtable = new Hashtable<>();
            hashtable.put("type", calendar.getType());
            Hashtable<String, String> slotHashtable = new Hashtable<>();
            if (calendar.isTimezoneEnabled()) {
                // The timezone is sent as its GMT offset string, while the display string below
                // uses "tz_name".
                slotHashtable.put("tz", ChatUtils.getString(timezone.get("gmt")));
            }
            if (slotAdapter != null && slotAdapter.getSelectedSlot().length() > 0) {
                // The selected slot holds the date and the time, separated by a space
                String[] slotArray = slotAdapter.getSelectedSlot().split(" ");
                // For a selection made of a date, a space and 10:30am, slotArray[1] is 10:30am;
                // the "timeslots" type keeps today's date from onActivityCreated and takes only
                // the time.
                if (calendar.getType().equalsIgnoreCase("timeslots")) {
                    selectedSlot = slotArray[1];
                } else {
                    selectedDate = slotArray[0];
                    selectedSlot = slotArray[1];
                }
            }
            String slotData;
            // The sent slot keeps the adapter's case while the display string upper-cases the
            // time: 10:30am is sent as "10:30am" and shown as "10:30AM", or, for dated types, as
            // the date, a space and "10:30AM".
            if (calendar.getType().equalsIgnoreCase("timeslots")) {
                slotHashtable.put("slot", selectedSlot);
                slotData = selectedSlot.toUpperCase();
            } else {
                slotHashtable.put("slot", selectedDate + " " + selectedSlot);
                slotData = selectedDate + " " + selectedSlot.toUpperCase();
            }
            // The slot table is serialized to a JSON string, so the result table holds only string
            // values under "type" and "value".
            hashtable.put("value", JsonParser.serialize(slotHashtable));
            if (calendar.isTimezoneEnabled()) {
                // With timezones enabled the display string gains ", " followed by the timezone's
                // "tz_name".
                slotData += ", " + ChatUtils.getString(timezone.get("tz_name"));
            }
            callback.onSlotSelected(slotData, hashtable);
            getActivity().onBackPressed();
            return true;
        } else if (itemId == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        // The window feature must be requested before the dialog's content is set, so it is done
        // here. The toolbar supplies the title instead.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
