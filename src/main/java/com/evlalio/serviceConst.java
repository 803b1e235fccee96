/*
 * Fixed description strings and a version number for the service and the physical device, plus the
 * property key names for the connector class and the connector.
 */
package com.evlalio;

public interface serviceConst
{
	/** Service description. */
    public static final String serviceDesc = "JPOS service for MiniMag II";
    /** Service version number. */
    public static final int serviceVersion = 1009019;
    /** Physical device description. */
    public static final String physicalDesc = "MiniMag II ID TECH 2005~2010";
    /** Physical device name. */
    public static final String physicalName = "MiniMagII";
    /** Property key for the connector class. */
	public static final String connectorClass = "connectorClass";
	/** Property key for the connector. */
	public static final String connectorName  ="connector";
}
