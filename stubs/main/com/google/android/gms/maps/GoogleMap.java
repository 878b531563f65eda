// Stand-in for Google Maps' GoogleMap: keeps the map type, markers and camera target and shows them as text.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private int mapType = MAP_TYPE_NORMAL;
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget;
    TextView view;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * A marker without a position is still added here, whereas Google Maps throws
     * IllegalArgumentException for one.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        show();
        return marker;
    }

    /**
     * Google Maps has no such getter; this one returns the live list that addMarker fills.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        show();
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    void show() {
        if (view == null) return;
        StringBuilder text = new StringBuilder();
        for (Marker marker : markers) {
            text.append(marker.getTitle()).append(' ').append(marker.getPosition()).append('\n');
        }
        if (cameraTarget != null) text.append(cameraTarget);
        view.setText(text);
    }
}
