/*
 * Holds one log entry: an id, a timestamp text, a message and a type. Types are stored and parsed
 * as single letters: E, I, M and H, with UNDEFINED for any other letter.
 */
package com.renrivia.musicbox.androidapp;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Trace {

    public enum Type {INFO, METHOD, ERROR, HOMEINFO, UNDEFINED}

    public int id;
    public String dateTime;
    public String message;
    private final Type type; // 0=info 1=method 2=error


    public Trace(Type type, String message) {
        // log a regular log item
        this(-1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), message, type);
    }

    public Trace(int id, String dateTime, String message, Type type) {
        // log an item with id and date
        this.dateTime = dateTime;
        this.message = message;
        this.id = id;
        this.type = type;
    }

    /**
     * Maps a stored letter back to its type; any letter other than E, I, M or H gives UNDEFINED.
     */
    public static Type getTypeOfString(char typeString) {
        Type type;
        switch (typeString) {
            case 'E':
                type = Type.ERROR;
                break;
            case 'I':
                type = Type.INFO;
                break;
            case 'M':
                type = Type.METHOD;
                break;
            case 'H':
                type = Type.HOMEINFO;
                break;
            default:
                type = Type.UNDEFINED;
                break;
        }
        return type;
    }

    /**
     * Inverse of getTypeOfString for the four known types; UNDEFINED yields an empty string.
     */
    public String getTypeLetter() {
        String s = "";
        switch(type) {
            case ERROR:  s = "E"; break;
            case INFO:   s = "I"; break;
            case METHOD: s = "M"; break;
            case HOMEINFO: s = "H"; break;
        }
        return s;
    }
}
