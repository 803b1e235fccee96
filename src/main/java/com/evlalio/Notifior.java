/*
 * Receives ReadServer's result: the bytes read with their count, or -1 with a null buffer.
 */
package com.evlalio;

public interface Notifior {
	public void notify(int type,int len, byte [] buf);
	public static int INPUT =0;
	public static int OUTPUT=0;
}
