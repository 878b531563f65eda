// Stand-in for Google Maps' OnMapReadyCallback (no support-library Maps is served).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
