package com.dradetor.mobile.library.data;

/**
 * A parsed news detail; only used as a field type so far.
 */
public class NewsDetailItem {
}
