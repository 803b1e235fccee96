/*
 * Wraps a JavaPOS error event. getErrorEvent copies its code, extended code, locus and response
 * into a plain ErrorEvent, which Eventor passes to the callbacks.
 */
package com.evlalio;

import jpos.events.ErrorEvent;

public class ErrorEventMsr extends ErrorEvent
{

    public ErrorEventMsr(Object source, int pCode, int pCodeExtended, int pErrorLocus, int pErrorResponse)
    {
        super(source, pCode, pCodeExtended, pErrorLocus, pErrorResponse);
    }
    
    public ErrorEvent getErrorEvent(){
    	return new ErrorEvent(source, errorCode, errorCodeExtended, errorLocus, errorResponse);
    }
    
    /**
     * Optional data event tied to this error; null unless assigned.
     */
    public DataEventMsr dataEvt = null;
}
