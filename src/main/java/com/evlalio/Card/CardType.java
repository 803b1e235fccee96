/*
 * Integer codes for card formats, numbered 0 to 5.
 */
package com.evlalio.Card;

public interface CardType{
    final int ISO=0;
    final int CADL=1;
    final int AAMVA=2;
    final int JISI=3;
    final int JISII=4;
    final int JISI_JISII=5;
}
