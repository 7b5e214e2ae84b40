/*
 * Stand-in for Google Maps' marker image (the SDK is not served here): the image's resource id.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
