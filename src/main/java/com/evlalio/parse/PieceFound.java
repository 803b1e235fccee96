/*
 * Callback receiving one piece's bytes right after Parsor reads it.
 */
package com.evlalio.parse;

public interface PieceFound{
    public void pieceFound(byte[] data);
}
