/*
 * Unit tests for Card.parseTrack that build raw reader output by hand: track() encodes one track
 * and card() puts two header bytes before any number of tracks. The test checks the per-track
 * flags, the copied data and the error bits. It also covers a wrong LRC, a card whose tracks end
 * in 0x0a and carry id '5', and a buffer cut short.
 */
package com.evlalio.Card;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class CardTest
{
    /** One track in the reader's layout: number, error byte, length, text and its XOR, LRC, separator. */
    static byte[] track(char id, int err, String text, int lrcFlip, int sep)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // len counts the text plus the XOR byte written after it, as two digits of 0x30 plus a
        // nibble, high first; "%A?" gives len 4, written as 0x30 and 0x34.
        int len = text.length() + 1, x = 0;
        b.write(id);
        b.write(err);
        b.write(0x30 + (len >> 4));
        b.write(0x30 + (len & 0x0f));
        for(char c : text.toCharArray())
        {
            b.write(c);
            x ^= c;
        }
        b.write(x);
        // The LRC covers only the id, the error byte and the two length digits, not the text; any
        // nonzero lrcFlip corrupts it.
        b.write(id ^ err ^ (0x30 + (len >> 4)) ^ (0x30 + (len & 0x0f)) ^ lrcFlip);
        b.write(sep);
        return b.toByteArray();
    }

    /**
     * The two header bytes are written unchanged, followed by the tracks back to back.
     */
    static byte[] card(int head1, int head2, byte[]... tracks)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(head1);
        b.write(head2);
        for(byte[] t : tracks)
            b.writeBytes(t);
        return b.toByteArray();
    }

    @Test
    public void parseTrackChecksHeadLrcSeparatorAndLength()
    {
        Card c = new Card();
        // tracks 1, 2 and 4 present, 1 and 4 decoded; track 2 has its end sentinel error bit
        assertTrue(c.parseTrack(card(0x8b, 0x01, track('1', 0, "%B1^A/B^2912?", 0, 0x0d),
            track('2', 2, ";1=2912", 0, 0x0d), track('4', 0, "x", 0, 0x0d))));
        assertTrue(c.tracks[0].isExist && c.tracks[0].isDecoded && c.tracks[0].isLrcRight);
        assertEquals("%B1^A/B^2912?", new String(c.tracks[0].data, 0, 13));
        assertTrue(c.tracks[1].isExist && !c.tracks[1].isDecoded);
        assertTrue(c.tracks[1].error.endSentinel && !c.tracks[1].error.startSentinel);
        assertNull(c.tracks[2]);
        assertTrue(c.tracks[3].isExist && c.tracks[3].isDecoded);

        // An LRC flipped by 1 still parses, so only isLrcRight turns false.
        assertTrue(c.parseTrack(card(0x09, 0, track('1', 0, "%A?", 1, 0x0d))));
        assertFalse(c.tracks[0].isLrcRight);

        // Both the 0x0a separator and the id '5' occur here, and all four slots end up null.
        assertTrue(c.parseTrack(card(0x1b, 0, track('1', 0, "%A?", 0, 0x0a), track('5', 0, ";1?", 0, 0x0d))));
        assertArrayEquals(new Track[4], c.tracks);

        byte[] t = track('1', 0, "%A?", 0, 0x0d);
        // Cutting off the last two bytes, the LRC and the separator, makes parseTrack return
        // false.
        assertFalse(c.parseTrack(card(0x09, 0, java.util.Arrays.copyOf(t, t.length - 2))));
    }
}
