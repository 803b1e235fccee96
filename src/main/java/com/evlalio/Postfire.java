/*
 * Called by Eventor with each event after it was fired.
 */
package com.evlalio;

import jpos.events.JposEvent;

public interface Postfire
{
    public void postfire(JposEvent e);
}
