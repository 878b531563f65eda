/*
 * Shows one marker on a Google map at the coordinates and title from the launching intent.
 * onCreate copies the extras into fields before it requests the map. onMapReady runs later, uses
 * those fields to place the marker and moves the camera to it.
 */
package au.com.valbera.customer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String MARKER_TITLE = "maker_title";

    private GoogleMap mMap;
    private double mLatitude;
    private double mLongitude;
    private String mMarkerTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);


        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras default to 0.0, which puts the marker at latitude 0, longitude 0. A
            // missing title is null.
            mLatitude = intent.getDoubleExtra(LATITUDE, 0.0);
            mLongitude = intent.getDoubleExtra(LONGITUDE, 0.0);
            mMarkerTitle = intent.getStringExtra(MARKER_TITLE);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The callback is asynchronous, so the fields have to be set before this call, and here
        // they are.
        mapFragment.getMapAsync(this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Add a marker at the given location and move the camera
        LatLng location = new LatLng(mLatitude, mLongitude);
        mMap.addMarker(new MarkerOptions().position(location).title(mMarkerTitle));
        // Centres the camera without changing the zoom level.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
    }
}
