/*
 * An eagerly created, process-wide holder that lets code pass two lists around by reference; the
 * setters store the given list itself.
 */
package com.bellania.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TempObjectsSingleton {
    private static TempObjectsSingleton ourInstance = new TempObjectsSingleton();

    public static TempObjectsSingleton getInstance() {
        return ourInstance;
    }

    List<String> urlsList = null;

    private ArrayList<HashMap<String, Object>> baseUrlsList;



    private TempObjectsSingleton() {
    }

    public List<String> getUrlsList() {
        // An unset list reads as a fresh empty list on each call, so adding to it stores nothing;
        // getBaseUrlsList, by contrast, returns null until set.
        return urlsList == null ? new ArrayList<String>() :  urlsList;
    }

    public void setUrlsList(List<String> urlsList) {
        this.urlsList = urlsList;
    }

    public void setBaseUrlsList(ArrayList<HashMap<String, Object>> baseUrlsList) {
        this.baseUrlsList = baseUrlsList;
    }

    public ArrayList<HashMap<String, Object>> getBaseUrlsList(){
        return baseUrlsList;
    }
}
