/*
 * Checked by Eventor before firing; returning false drops the event.
 */
package com.evlalio;

import jpos.events.JposEvent;

public interface Prefire
{
    boolean prefire(JposEvent ev);
}
