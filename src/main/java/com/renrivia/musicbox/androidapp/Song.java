/*
 * Holds one song's url, name, description and playlist name. The empty constructor sets the first
 * three to "" and leaves playList null.
 */
package com.renrivia.musicbox.androidapp;

public class Song {
	 	public String url;
	    public String name;
	    public String description;
	    public String playList;
	    
	    public Song(String url, String name, String description, String playList) {
	    	this.url=url;
	    	this.name=name;
	    	this.description=description;
	    	this.playList=playList;
		}
	    public Song() {
	    	this.url="";
	    	this.name="";
	    	this.description="";
		}
}
