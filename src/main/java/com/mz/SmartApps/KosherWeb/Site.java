/*
 * Holds one catalogue entry: id, url, name and category, plus the time it was last opened, an
 * optional Base64-encoded icon and an optional request id. The icon stays a string until getIcon
 * decodes it into a new Bitmap on each call.
 */
package com.mz.SmartApps.KosherWeb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class Site {
    private String url, name;
    private int id, category;
    /**
     * Zero when the short constructor is used.
     */
    private long last = 0;
    private String icon;
    private String requestId;

    public Site(int id, String url, String name, int category){
        // All whitespace is removed, so " a b " becomes "ab"; a null url throws
        // NullPointerException here.
        this.url = url.replaceAll("\\s+","");
        this.name = name;
        this.id = id;
        this.category = category;
    }

    public Site(int id, String url, String name, int category, long last, String icon){
        this.url = url.replaceAll("\\s+","");
        this.last = last;
        this.name = name;
        this.id = id;
        this.category = category;
        this.icon = icon;
    }

    public String getUrl(){
        return url;
    }

    public String getName(){
        return name;
    }

    public int getId(){
        return id;
    }
    public int getCategory(){ return category; }

    public long getLast(){ return last; }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
    public String getRequestId() { return requestId; }

    public Bitmap getIcon() {
        return string2bitmap(icon);
    }

    /**
     * A null string gives null; otherwise the text is Base64-decoded and BitmapFactory builds the
     * image, which is null when the bytes are not a decodable image.
     */
    public Bitmap string2bitmap(String encoded) {
        if(encoded==null){
            return null;
        }
        byte[] decodedString = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    @Override
    public String toString() {
        return "id= "+id+" name= "+name;
    }
}
