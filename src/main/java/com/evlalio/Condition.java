/*
 * Polled gate: Eventor only dispatches queued events while isReady returns true.
 */
package com.evlalio;

public interface Condition{
    public boolean isReady();
}
