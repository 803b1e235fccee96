/*
 * Stamps each message with a fixed header and the current time and writes it to the JavaPOS Tracer
 * singleton; print also hands the exception itself to the tracer.
 */
package com.evlalio;

import java.util.Date;

import jpos.util.tracing.Tracer;

public class Log
{
	public static void print(Exception e)
	{
		Tracer.getInstance().println(header+new Date()+":"+e);
		Tracer.getInstance().print(e);
	}

    public static void println(String msg)
    {
        Tracer.getInstance().println(header+new Date()+": "+msg);
    }

    private static String header="#MSRSO# ";

}
