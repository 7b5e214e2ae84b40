/*
 * Stand-in for Google Maps' map (the SDK is not served here): keeps the markers and the camera it
 * is given and writes them on its plain view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraUpdate camera;
    private TextView view;

    void setView(TextView view) {
        this.view = view;
        show();
    }

    /**
     * Returns void, whereas the real addMarker returns the Marker.
     */
    public void addMarker(MarkerOptions markerOptions) {
        markers.add(markerOptions);
        show();
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    private void show() {
        if (view == null)
            return;
        StringBuilder sb = new StringBuilder();
        for (MarkerOptions m : markers)
            sb.append(m.getTitle()).append('\n').append(m.getSnippet()).append('\n');
        if (camera != null)
            sb.append(camera.getTarget().latitude).append(", ").append(camera.getTarget().longitude)
                    .append(" zoom ").append(camera.getZoom());
        view.setText(sb);
    }
}
