/*
 * Tests MinimagService.nameParse on padded name fields in slash form and in space-separated order.
 * The five parsed fields are joined with '|', so an empty field shows as nothing between bars.
 */
package com.evlalio;

import static org.junit.Assert.*;

import org.junit.Test;

public class NameParseTest
{
    static String parse(String name)
    {
        MinimagService s = new MinimagService(null);
        s.nameParse(name);
        // The expected values need empty fields to be empty strings, since a null would print as
        // "null".
        return s.firstName + "|" + s.middleInitial + "|" + s.surname + "|" + s.suffix + "|" + s.title;
    }

    @Test
    public void bothFormsPadded()
    {
        assertEquals("VICTORIA|E|KING||", parse("KING/VICTORIA E            "));
        assertEquals("JOHN|Q|DOE||MR", parse("DOE/JOHN Q.MR      "));
        assertEquals("JOHN|Q|DOE|JR|", parse("JOHN Q DOE JR      "));
    }
}
