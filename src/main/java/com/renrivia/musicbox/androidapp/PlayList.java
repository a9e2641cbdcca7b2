/*
 * A named play list that holds child play lists and songs, each in an ArrayList kept in the order
 * of insertion. Each child's last-modified time is set from six date strings when it is added.
 */
package com.renrivia.musicbox.androidapp;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class PlayList {
    protected String name;

    private List<PlayList> playLists;
    private List<Song> songs;

    protected GregorianCalendar lastModified;

    public PlayList(String name) {
        this.name = name;
        this.playLists = new ArrayList<PlayList>();
        this.songs = new ArrayList<Song>();
        this.lastModified = null;
    }

    /**
     * Adds the child first, then parses the six strings as ints. GregorianCalendar months count
     * from zero, so "0" means January. A non-numeric string throws NumberFormatException, and the
     * child stays in the list.
     */
    public void addPlayList(PlayList playList, String lastModifiedYear,
                            String lastModifiedMonth, String lastModifiedDay, String lastModifiedHour,
                            String lastModifiedMinute, String lastModifiedSecond) {
        playLists.add(playList);
        playList.lastModified = new GregorianCalendar(Integer
                .parseInt(lastModifiedYear),
                Integer.parseInt(lastModifiedMonth), Integer
                .parseInt(lastModifiedDay), Integer
                .parseInt(lastModifiedHour), Integer
                .parseInt(lastModifiedMinute), Integer
                .parseInt(lastModifiedSecond)
        );
    }

    public void addSong(Song song)
    {
        songs.add(song);
    }

    /**
     * Returns the live list, so a caller's changes alter this play list directly.
     */
    public List<PlayList> getPlayLists() {
        return playLists;
    }

    public List<Song> getSongs() {
        return songs;
    }

    /**
     * Cuts the name at the first " by", so "Hits by Band" gives "Hits"; a name without it is
     * returned whole.
     */
    public String getNameWithoutBy() {
        if (name.contains(" by"))
            return name.substring(0, name.indexOf(" by"));
        else
            return name;
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
    }
}
