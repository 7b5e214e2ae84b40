package com.dradetor.mobile.library.network;

import java.util.HashMap;
import java.util.Map;

/**
 * One request for NetworkHelper: the address, the charset of the form and the answer, extra
 * headers, form fields, and a tag that comes back in TaskReturn.
 */
public class TaskParams {
    private String urlString;
    /**
     * One charset is used both to encode the form and to decode the answer.
     */
    private String charsetString = "UTF-8";
    private int tag;
    private Map<String, String> header = new HashMap<>();
    /**
     * HashMap: the field order in the form is not fixed, and a repeated key keeps only its last
     * value.
     */
    private Map<String, String> params = new HashMap<>();

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public String getCharsetString() {
        return charsetString;
    }

    public void setCharsetString(String charsetString) {
        this.charsetString = charsetString;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Replaces the whole map rather than merging; must not be null, since the form is built by
     * iterating it.
     */
    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }
}
