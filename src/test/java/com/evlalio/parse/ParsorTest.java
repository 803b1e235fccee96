/*
 * Tests Parsor.parse on short byte rows, using helpers that build LEN and SEP pieces with no-op
 * callbacks. It also checks that the two demo classes print the expected fields of their sample
 * tracks.
 */
package com.evlalio.parse;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ParsorTest
{
    static Piece len(int n)
    {
        return new Piece(Piece.LEN, n, d -> {});
    }

    static Piece sep(int s)
    {
        return new Piece(Piece.SEP, (byte)s, d -> {});
    }

    static String code(byte[] rows, Piece... ps)
    {
        // Returns the exception text, which starts with "Parse Code: " and the error code.
        return assertThrows(ParsorException.class, () -> new Parsor(p -> {}).parse(rows, 0, ps)).toString();
    }

    @Test
    public void parseReturnsOffsetOrErrorCode() throws Exception
    {
        byte[] rows = "ab^cd?e".getBytes();
        Piece s = sep('^');
        // From offset 1, the SEP piece takes "b^" including the separator and ends at 3; LEN 2
        // takes "cd" and ends at 5.
        assertEquals(5, new Parsor(p -> {}).parse(rows, 1, new Piece[] {s, len(2)}));
        assertEquals("b^", new String(s.data));
        assertEquals(7, new Parsor(p -> {}).parse(rows, 6, new Piece[] {sep('e')}));
        // Null rows or no pieces give -100, a length past the end gives -2, and a missing
        // separator gives -3.
        assertTrue(code(null, len(1)).startsWith("Parse Code: -100"));
        assertTrue(code(rows).startsWith("Parse Code: -100"));
        assertTrue(code(rows, len(8)).startsWith("Parse Code: -2"));
        assertTrue(code(rows, sep('=')).startsWith("Parse Code: -3"));
        // Built with an int 1 rather than through sep()'s byte cast, this piece fails with -4.
        assertTrue(code(rows, new Piece(Piece.SEP, 1, d -> {})).startsWith("Parse Code: -4"));
    }

    @Test
    public void demosPrintTheirSamples()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Standard output is captured and restored in finally, so a throwing demo does not leave
        // System.out redirected.
        System.setOut(new PrintStream(b, true));
        try
        {
            CcTrack1Parse.main(new String[0]);
            CcTrack2Parse.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        String s = b.toString();
        assertTrue(s, s.contains("name:KING/VICTORIA E ") && s.contains("accournt:5286306682150011\n")
            && s.contains("expiration date:9901\n") && s.contains("Discretionary data:000000114000000833000000\n")
            && s.contains("format code:B\n") && s.contains("discretion data:000000114833\n"));
    }
}
