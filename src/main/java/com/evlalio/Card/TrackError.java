/*
 * Five error flags for one track; isError is true when any of them is set.
 */
package com.evlalio.Card;

public class TrackError{
    public boolean startSentinel;
    public boolean endSentinel;
    public boolean parity;
    public boolean lrc;
    public boolean other;
    public boolean isError(){
        return startSentinel|endSentinel|parity|lrc|other;
    }
}
