/*
 * Mutable record for one list row. UIApplication.onCreate builds it from an asset file and sets
 * its state by comparing the row's index with the unlock counter; callers write the public fields
 * directly.
 */
package com.lorveto;

/**
 * One bundled ringtone: its file name, the asset path the player opens, its size in KB and
 * whether the unlock chain has reached it.
 */
public class RingtoneItem {
    public enum State {
        LOCKED, UNLOCKED
    }

    public String title;
    public String resource;
    public long info;
    public State state;

    public RingtoneItem(String title, String resource, long info, State state) {
        this.title = title;
        this.resource = resource;
        this.info = info;
        this.state = state;
    }
}
