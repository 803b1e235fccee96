/*
 * Carries up to four tracks of raw bytes as a JavaPOS data event. The arrays are stored by
 * reference and their lengths are packed into the event status, with a null track counting as
 * length zero. Eventor gives the callbacks only the plain DataEvent from getDataEvent, which keeps
 * source and status but not the track arrays.
 */
package com.evlalio;

import jpos.events.DataEvent;

public  class DataEventMsr extends DataEvent
{

    public DataEventMsr(Object source, byte t1[], byte t2[], byte t3[], byte t4[])
    {
        super(source,0);
        int l1 = t1 != null?t1.length:0;
        int l2 = t2 != null?t2.length:0;
        int l3 = t3 != null?t3.length:0;
        int l4 = t4 != null?t4.length:0;
        setStatus(l1, l2, l3, l4);
        Log.println("t1 len=" + l1 + ", t2 len" + l2 + ", t3 len" + l3 + ", t4 len" + l4);
        track1 = t1;
        track2 = t2;
        track3 = t3;
        track4 = t4;
    }

    public byte[] getTrack1()
    {
        return track1;
    }

    public byte[] getTrack2()
    {
        return track2;
    }

    public byte[] getTrack3()
    {
        return track3;
    }

    public byte[] getTrack4()
    {
        return track4;
    }

    public void setStatus(int l1, int l2, int l3, int l4)
    {
        // Each length takes one byte of status, with track 1 lowest. Lengths 10, 20, 30 and 0 give
        // 10 + 5120 + 1966080 = 1971210. A length above 255 carries into the next track's byte.
        super.status = l1 + (l2 << 8) + (l3 << 16) + (l4 << 24);
    }
    
    public DataEvent getDataEvent(){
    	return new DataEvent(this.source,this.status);
    }

    protected byte track1[];
    protected byte track2[];
    protected byte track3[];
    protected byte track4[];
}
