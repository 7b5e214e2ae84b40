/*
 * Models one person and moves them between memory, a single comma-separated line and shared
 * preferences. toWriteString builds the line, the String constructor parses it back, and
 * writeToFile saves it under one key, which needs a Context from the Context constructor or from
 * setContext first. Name and password are URL-encoded in the line, so a comma in them cannot break
 * the split. The hide methods mask the ID and the birthday for display.
 */
package com.dradetor.mobile.library.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * One person: ID, birthday in the ROC calendar, name, password and whether the identity was
 * checked. toWriteString() gives the one line that UserInfo(String) reads back.
 */
public class UserInfo {
    /**
     * String fields start empty rather than null, so toWriteString and the hide methods work on a
     * new object.
     */
    private String userID = "";
    private int birthday_Year;
    private int birthday_Month;
    private int birthday_Day;
    private String userName = "";
    private String password = "";
    private boolean havePassword;
    private boolean legal;
    private Context context;

    public UserInfo() {
    }

    public UserInfo(Context context) {
        this.context = context;
    }

    /**
     * Reads a toWriteString() line; fields that are missing keep their defaults.
     */
    public UserInfo(String line) {
        // The -1 limit keeps trailing empty fields, so a line that ends in commas still yields
        // those empty last entries instead of dropping them.
        String[] f = line.trim().split(",", -1);
        // On a line with only four fields, the ID and birthday are set, f[4] then throws, and name
        // and password stay empty strings.
        try {
            userID = f[0];
            birthday_Year = Integer.parseInt(f[1]);
            birthday_Month = Integer.parseInt(f[2]);
            birthday_Day = Integer.parseInt(f[3]);
            userName = URLDecoder.decode(f[4], "UTF-8");
            password = URLDecoder.decode(f[5], "UTF-8");
            // Only the exact text "1" counts as true; "0", "true" or anything else reads as false.
            havePassword = f[6].equals("1");
            legal = f[7].equals("1");
        } catch (Exception e) {
            // a short or damaged line keeps what was read so far
        }
    }

    public String toWriteString() {
        try {
            // Fields go out in the order the String constructor reads them; a comma in the name is
            // encoded as %2C, so it cannot shift the later fields.
            return String.format("%s,%d,%d,%d,%s,%s,%s,%s", userID, birthday_Year, birthday_Month,
                    birthday_Day, URLEncoder.encode(userName, "UTF-8"), URLEncoder.encode(password, "UTF-8"),
                    havePassword ? "1" : "0", legal ? "1" : "0");
        } catch (Exception e) {
            // If this empty result is saved, it reads back as a user with an empty ID whose other
            // fields keep their defaults.
            return "";
        }
    }

    /**
     * Keeps this user as the single saved user (prefs "UserInfo", key "user").
     */
    public boolean writeToFile() {
        // Without a Context nothing is saved and false is returned; the no-argument and String
        // constructors leave it null.
        if (context == null)
            return false;
        SharedPreferences pref = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // commit writes synchronously and reports success, which becomes the result; each call
        // replaces the previously saved user.
        return pref.edit().putString("user", toWriteString()).commit();
    }

    public String toHideUserIDString() {
        if (userID.length() < 4)
            return userID;
        // "A123456789" keeps "A12", turns positions 3 to 6 into stars and keeps "789", giving
        // "A12****789". For 4 to 6 characters no star is added, and max(3, ...) stops the tail
        // from overlapping the head, so "A1234" stays "A1234".
        StringBuilder sb = new StringBuilder(userID.substring(0, 3));
        for (int i = 3; i < userID.length() - 3; i++)
            sb.append('*');
        return sb.append(userID.substring(Math.max(3, userID.length() - 3))).toString();
    }

    public String toHideBirthdayString() {
        // Only the year shows, without zero padding, unlike toBirthdayString.
        return String.format("%d/**/**", birthday_Year);
    }

    public String toBirthdayString() {
        // Year 74, month 5 and day 3 format as "074/05/03".
        return String.format("%03d/%02d/%02d", birthday_Year, birthday_Month, birthday_Day);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getBirthday_Year() {
        return birthday_Year;
    }

    public void setBirthday_Year(int birthday_Year) {
        this.birthday_Year = birthday_Year;
    }

    public int getBirthday_Month() {
        return birthday_Month;
    }

    public void setBirthday_Month(int birthday_Month) {
        this.birthday_Month = birthday_Month;
    }

    public int getBirthday_Day() {
        return birthday_Day;
    }

    public void setBirthday_Day(int birthday_Day) {
        this.birthday_Day = birthday_Day;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setHavePassword(boolean havePassword) {
        this.havePassword = havePassword;
    }

    public void setLegal(boolean legal) {
        this.legal = legal;
    }
}
