/*
 * Callback that receives a status code when the connector fires an event.
 */
package com.evlalio.connector;

public interface ConnectorListener{
    public void StatusUpdated(int status);
}
