/*
 * Queues JavaPOS events and delivers them on its own thread to one callback, fireDataEvent or
 * fireErrorEvent, chosen by name. start resolves the name, stores the gate, prefire and callbacks,
 * and launches the thread; producers then call put. Every 30 ms the thread checks the Condition,
 * takes the oldest queued event and lets Prefire veto it. It then fires the event and passes it to
 * Postfire. Queue access in put and run locks on the Vector itself.
 */
package com.evlalio;

import java.lang.reflect.Method;
import java.util.Vector;

import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.services.EventCallbacks;

public class Eventor  implements Runnable 
{

    public void setPostfire(Postfire p){postfire = p;}

    public boolean start(EventCallbacks cb, String nm, Condition c, Prefire p)
    {
    	// A second start is refused once a thread exists, even after stop.
    	if(t!= null) return false;

    	if(cb == null || nm.length() == 0) return false;
    	if( c== null || p == null) return false;
    	    	
    	this.mname = nm;
    	try{
	    	  Class cl = cb.getClass();
	    	  Method [] ms =cl.getMethods();
	    	  int i=0;
	    	  // Picks the first public method whose name equals nm exactly; with no match, start
	    	  // fails.
	    	  for(i=0; i < ms.length ;i++) {
	    		  if( ms[i].getName().compareTo(nm) == 0) break;
	    	  }
	    	  if(i == ms.length)  return false;
	    	  m = ms[i];	    	  
    	} catch(SecurityException ex ) {
    		System.err.print(ex);
    		return false;
    	}
	    cd=c;
        prefire = p;
    	ecb = cb;
    	isStop = false;
    	q = new Vector(10);
	    t =new Thread(this);
	    t.start();
	    return true;
    }

    public void stop()
    {
    	this.isStop =true;
    }

   
    /** return the current number of the queue or -1 if error*/
    public int put(JposEvent e)
    {
       	// Events put before start get -1, because the queue is created there.
       	if(this.q==null) return -1;
       	synchronized(q) {
       		this.q.add(e);
       		q.notifyAll();
       	}
    	// Size is read after leaving the lock, so it can already reflect removals.
    	return q.size();
     }


    int getCount()
    {
    	if(q == null) return -1;
    	return q.size();
    }
    
    public void clear()
    {
    	if(q == null) return;
    	q.removeAllElements();
    }

    public void run()
    {
    	  JposEvent e = null;
    	   
    	  // stop only sets the flag, and the loop ends after its current pass.
    	  while( !isStop) {
    		Sleep.For(30);
    		// While the gate is closed, events stay queued in order.
    		if(! cd.isReady() )continue;
    		if(q.size()  <=0) continue;
    		
	    	try	{    	    		
	    		synchronized(q)	{
	    			e = (JposEvent)q.remove(0);	    			
	    		} 
	    		if(e == null) continue;
	    		
	    		// A vetoed event is dropped, not requeued.
	    		if(!prefire.prefire(e)) continue;
	    		
                // Dispatch follows the name given to start, not the event's class. In data mode,
                // any event that is not a DataEventMsr is skipped with a warning.
                if(mname.compareTo("fireDataEvent") == 0) {
                    if(!(e instanceof DataEventMsr)) 
                    {	
                    	Log.println(">>Warning, an unknown type JposEvent at data event process");
                    	continue;
                    }
                    Log.println("fireDataEvent() start");                    
                    DataEventMsr dem = (DataEventMsr)e;
                    ecb.fireDataEvent(dem.getDataEvent());
                    Log.println("fireDataEvent() end");
                } else
                if(mname.compareTo("fireErrorEvent") == 0) {
                	Log.println("fireErrorEvent(): start");	
                	ErrorEventMsr eem = (ErrorEventMsr)e;
                	ErrorEvent ee = eem.getErrorEvent();
                	ecb.fireErrorEvent(ee);
                	// The application answers on the copy; postfire reads the original.
                	eem.setErrorResponse(ee.getErrorResponse());
                	Log.println("fireErrorEvent(): end");
                } else throw new Exception("bad event type");
                
                // Reached only after a successful fire. If a callback throws, the exception is
                // logged and the event skips postfire.
                postfire.postfire(e);
	   		} catch(ArrayIndexOutOfBoundsException ex) {
	   			Log.print(ex);
	   		} catch(Exception  ue){
	   			Log.println("Eventor catch unknown exception as follows:");
	   			Log.print(ue);
	   		}

    	  }	//end loop
    } //end run();
    
    static int errorCnt =0;



    protected Vector   q;
    protected EventCallbacks ecb;
    protected Method  m;
    protected Condition cd;
    protected Thread  t;
    protected volatile boolean isStop;
    protected Prefire prefire;
    protected Postfire postfire;
    protected String mname;
}
