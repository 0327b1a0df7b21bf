/*
 * Shows a searchable list of timezones from TimezoneUtils and reports the tapped one to a
 * TimezoneListener, then triggers the activity's back press. The timezones field is shared with
 * the inner adapter. onCreateView fills it with getTimezones(null) and scrolls to the device's
 * timezone. Each change to the search text replaces the field with results for the trimmed,
 * lower-cased query and notifies the adapter. setListener must be called before a row is tapped,
 * since the row click uses the listener without a null check.
 */
package com.zoho.livechat.android.ui.chat;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.TimezoneListener;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.utils.TimezoneUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

public class TimezonePickerFragment extends DialogFragment implements SearchView.OnQueryTextListener {

    /**
     * Reassigned wholesale rather than edited; the adapter reads it at bind time, so reassignment
     * followed by notifyDataSetChanged is what refreshes the rows.
     */
    private ArrayList<Map<String, Object>> timezones = new ArrayList<>();
    private RecyclerView timezoneList;
    private TimezoneListener listener;
    private TimezoneAdapter adapter;
    private Handler handler = new Handler();

    public void setListener(TimezoneListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing removes the host's items so only the search menu remains.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.siq_menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        // The search field is shown expanded instead of as an icon, and the unlimited max width
        // lets it fill the toolbar.
        searchView.setIconifiedByDefault(false);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        ImageView magImage = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
        // Zero-size layout params hide the magnifier icon inside the field.
        magImage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        SearchView.SearchAutoComplete autoComplete = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        autoComplete.setTypeface(UiUtils.getRegularTypeface());
        autoComplete.setHint(R.string.abc_search_hint);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing only re-binds rows from whatever list the last query left in
                // timezones.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.siq_fragment_timezone_picker, viewGroup, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.siq_dialog_toolbar);
        toolbar.setTitle(getString(R.string.livechat_widgets_calendar_timezone));
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.salesiq_vector_navigation_back);
        }
        // The navigation icon can be absent, hence the check before tinting it with the theme's
        // toolbar icon colour.
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(ThemeUtils.getAttrColor(toolbar.getContext(), R.attr.siq_toolbar_iconcolor), PorterDuff.Mode.SRC_ATOP);
        }
        timezones = TimezoneUtils.getTimezones(null);
        timezoneList = (RecyclerView) view.findViewById(R.id.siq_timezone_list);
        adapter = new TimezoneAdapter();
        timezoneList.setLayoutManager(new LinearLayoutManager(getActivity()));
        timezoneList.setAdapter(adapter);
        // Starts the list at the row getTimezonePosition finds for the device's default timezone
        // id.
        timezoneList.scrollToPosition(TimezoneUtils.getTimezonePosition(timezones, TimeZone.getDefault().getID()));
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            ChatUtils.hideKeyboard(getView());
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submission to the SearchView's default handling; filtering
        // already happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // A query of "  Asia " becomes "asia" before it is passed to getTimezones.
        String searchString = s.trim().toLowerCase();
        timezones = TimezoneUtils.getTimezones(searchString);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    // Lists the timezones and marks the device's current one
    class TimezoneAdapter extends RecyclerView.Adapter<TimezoneAdapter.TimezoneViewHolder> {
        /**
         * Captured once when the adapter is created, so a device timezone change is not reflected
         * while the picker is open.
         */
        String currentTimezoneId = TimeZone.getDefault().getID();

        @Override
        public TimezoneViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View view = inflater.inflate(R.layout.siq_item_timezone, viewGroup, false);
            return new TimezoneViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TimezoneViewHolder timezoneViewHolder, int i) {
            Map<String, Object> timezone = timezones.get(i);
            timezoneViewHolder.bind(timezone);
        }

        @Override
        public int getItemCount() {
            return timezones.size();
        }

        class TimezoneViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView, offsetView;

            public TimezoneViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.siq_tz_title);
                titleView.setTypeface(UiUtils.getRegularTypeface());
                offsetView = itemView.findViewById(R.id.siq_tz_offset);
                offsetView.setTypeface(UiUtils.getRegularTypeface());
            }

            public void bind(final Map<String, Object> timezone) {
                String timezoneName = ChatUtils.getString(timezone.get("name"));
                // The id is compared ignoring case; the matching row's name is wrapped in the
                // "current timezone" string format.
                if (currentTimezoneId.equalsIgnoreCase(ChatUtils.getString(timezone.get("id")))) {
                    timezoneName = getString(R.string.livechat_widgets_timezone_current, timezoneName);
                }
                titleView.setText(timezoneName);
                offsetView.setText(ChatUtils.getString(timezone.get("gmt")));
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same map the row was bound with is handed back; TimeSlotFragment
                        // stores it and shows its "gmt" and "name".
                        listener.onTimezoneSelected(timezone);
                        // The keyboard is hidden before going back, since the search field may
                        // still hold focus.
                        ChatUtils.hideKeyboard(itemView);
                        getActivity().onBackPressed();
                    }
                });
            }
        }
    }
}
