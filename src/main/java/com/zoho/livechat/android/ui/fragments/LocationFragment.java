/*
 * Shows the device's last known position, from GPS or else from the network provider, and lets the
 * visitor send it. Without fine-location permission it only requests it, and the screen shows the
 * unavailable text with sharing disabled. A share tap serializes the coordinates into a JSON
 * value, reports a text form and a type/value map to the listener if one is set, and pops itself
 * off the back stack.
 */
package com.zoho.livechat.android.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.ui.attachment.LocationSelectListener;

import java.util.Hashtable;
import java.util.Locale;

/**
 * A location card's picker, over the chat: it shares where the device is (its last known
 * location), once the app may read it.
 */
public class LocationFragment extends Fragment {

    private LocationSelectListener listener;

    /**
     * Null until a last known position is found. The share button is enabled only when this is
     * set, which the click handler relies on.
     */
    private Location location;

    public void setLocationSelectListener(LocationSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.siq_fragment_location, container, false);
        view.setBackgroundColor(ThemeUtils.getAttrColor(view.getContext(), R.attr.siq_backgroundcolor));
        TextView text = view.findViewById(R.id.siq_location_current);
        View share = view.findViewById(R.id.siq_location_share);
        if (ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1; the view is still built now, with no position.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
            // getLastKnownLocation returns a cached fix and may return null, so the network
            // provider is tried next.
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        text.setText(location == null ? getString(R.string.livechat_widgets_location_unavailable) : toText(location));
        share.setEnabled(location != null);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Hashtable<String, Object> value = new Hashtable<>();
                value.put("lat", location.getLatitude());
                value.put("lng", location.getLongitude());
                Hashtable<String, String> params = new Hashtable<>();
                params.put("type", "location");
                // The value is a JSON string holding "lat" and "lng" numbers.
                params.put("value", JsonParser.serialize(value));
                if (listener != null) {
                    listener.onLocationSelected(toText(location), params);
                }
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    private static String toText(Location location) {
        // Five decimals with Locale.ROOT, so the separator is always a dot: 12.3456789 prints as
        // 12.34568.
        return String.format(Locale.ROOT, "%.5f, %.5f", location.getLatitude(), location.getLongitude());
    }

}
