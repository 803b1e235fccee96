/*
 * One parsed track: its id, payload bytes, head flags, LRC check and error bits.
 */
package com.evlalio.Card;

public class Track{
    public boolean isExist;
    public boolean isDecoded;
    public int id;
    public TrackError error;
    public byte[] data;
    public boolean isLrcRight;
    public static final byte SEP=(byte)0x0d;
}
