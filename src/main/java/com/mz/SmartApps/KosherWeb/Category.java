package com.mz.SmartApps.KosherWeb;

/**
 * One entry of the home screen's category grid: its name and the drawable shown for it.
 */
public class Category {
    private String name;
    private int icon;

    public Category(String name, int icon){
        this.name = name;
        this.icon = icon;
    }

    public String getName(){
        return name;
    }

    public int getIcon(){
        return icon;
    }
}
