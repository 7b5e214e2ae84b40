package com.dradetor.mobile.library.network;

import java.util.HashMap;

/**
 * NetworkHelper's answer: the status, the body (or, for the 302 calls, the Location value), the
 * request's tag, and the cookies set by the answer as name -> "name=value".
 */
public class TaskReturn {
    private int responseCode;
    private String responseMessage;
    private int tag;
    /**
     * Example: "Set-Cookie: SID=ab; Path=/" is stored as SID -> "SID=ab".
     */
    private HashMap<String, String> cookieMap = new HashMap<>();

    public TaskReturn(int responseCode, String responseMessage, int tag) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.tag = tag;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public int getTag() {
        return tag;
    }

    public HashMap<String, String> getCookieMap() {
        return cookieMap;
    }
}
