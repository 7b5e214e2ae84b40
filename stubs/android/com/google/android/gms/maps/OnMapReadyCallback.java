/*
 * Stand-in for Google Maps (the SDK is not served here): the callback that receives the map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
