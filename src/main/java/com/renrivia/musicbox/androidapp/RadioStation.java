/*
 * Plain holder for one radio station's stream URL, display name and position, all public and
 * mutable.
 */
package com.renrivia.musicbox.androidapp;

public class RadioStation {
    public String url;
    public String showName;
    public int position;

    public RadioStation(String url, String showName, int position) {
        this.url = url;
        this.showName = showName;
        this.position = position;
    }
}
