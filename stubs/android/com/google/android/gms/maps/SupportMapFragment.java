/*
 * Stand-in for Google Maps' map fragment (the SDK is not served here): shows a plain view and
 * hands a GoogleMap stand-in, which records markers and camera, to the callback.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.rgb(200, 230, 200));
        view.setTextColor(Color.BLACK);
        map.setView(view);
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Calls back at once, while the real fragment waits until the map is ready.
        callback.onMapReady(map);
    }
}
