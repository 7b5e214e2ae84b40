/*
 * Stand-in for Google Maps' marker image factory (the SDK is not served here).
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    /**
     * Works without map setup here, unlike Google Maps, which throws until MapsInitializer has
     * run.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
