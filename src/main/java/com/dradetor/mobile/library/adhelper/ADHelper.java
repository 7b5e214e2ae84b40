package com.dradetor.mobile.library.adhelper;

/**
 * Stand-in for the ad service, which is not rebuilt here; the app only holds a field of this type.
 */
public class ADHelper {
}
