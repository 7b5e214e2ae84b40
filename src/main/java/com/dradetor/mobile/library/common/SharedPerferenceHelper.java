/*
 * Wraps one named SharedPreferences file and keeps an in-memory snapshot of its entries and keys.
 * The two-argument constructor loads that snapshot. saveItTo writes a string with commit and
 * reloads the snapshot from the file it wrote, while getData(key) and getIntData read only the
 * snapshot. getData(fileName, key) and removeAllValue go to the file directly and leave the
 * snapshot as it was.
 */
package com.dradetor.mobile.library.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

public class SharedPerferenceHelper {
    private Context context;
    private Map<String,?> perferenceMap;
    private ArrayList<String> allKeys;
    private String fileName;

    /**
     * Leaves fileName and the snapshot null.
     */
    public SharedPerferenceHelper(Context context){
        this.context = context;
    }
    public SharedPerferenceHelper(Context context,String fileName){
        this.context = context;
        this.setFileName(fileName);
        SharedPreferences settings = context.getSharedPreferences(fileName ,Context.MODE_PRIVATE);
        this.perferenceMap = settings.getAll();
        this.setAllKeys(new ArrayList(perferenceMap.keySet()));
    }

    /**
     * The snapshot is replaced by this file's entries, so later getData(key) calls read this file,
     * not the one from the constructor.
     */
    public void saveItTo(String fileName,String key, String value){
        SharedPreferences objPrefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor objPrefsEdit = objPrefs.edit();
        objPrefsEdit.putString(key, value);
        objPrefsEdit.commit();
        this.perferenceMap = objPrefs.getAll();
        this.setAllKeys(new ArrayList(perferenceMap.keySet()));
    }
    /**
     * The snapshot keeps the cleared entries until the next save.
     */
    public void removeAllValue(String fileName){
        SharedPreferences objPrefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor objPrefsEdit = objPrefs.edit();
        objPrefsEdit.clear();
        objPrefsEdit.commit();
    }

    public void saveItTo(String key, String value){
        SharedPreferences objPrefs = context.getSharedPreferences(this.fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor objPrefsEdit = objPrefs.edit();
        objPrefsEdit.putString(key, value);
        objPrefsEdit.commit();
        this.perferenceMap = objPrefs.getAll();
        this.setAllKeys(new ArrayList(perferenceMap.keySet()));
    }

    public String getData(String fileName,String key){
        SharedPreferences objPrefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // A missing key gives the text "nil", not null.
        return (objPrefs.getString(key,"nil"));
    }


    /**
     * With no snapshot, as after the one-argument constructor, an empty string comes back; with a
     * snapshot, a missing key gives null.
     */
    public String getData(String key){
        String value = new String();
        if(this.perferenceMap != null){
            return this.perferenceMap.get(key)!=null?this.perferenceMap.get(key).toString():null;
        }else{
            return value;
        }

    }

    /**
     * -1 means no snapshot or no such entry. A stored value that is not an integer string throws
     * NumberFormatException.
     */
    public int getIntData(String key){
        if(this.perferenceMap != null && this.perferenceMap.get(key)!=null){
            return Integer.parseInt( this.perferenceMap.get(key).toString());
        }else{
            return -1;
        }
    }

    public ArrayList<String> getAllKeys() {
        return allKeys;
    }

    public void setAllKeys(ArrayList<String> allKeys) {
        this.allKeys = allKeys;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
