/*
 * Callback receiving a whole piece list after it has been parsed.
 */
package com.evlalio.parse;

public interface Parsed{
    public void parsed(Piece[] pieces);
}
