/*
 * Thread that waits for one block of input from the connector and hands it to the Notifior. run
 * retries the read while it returns 0 and the server is started, each call allowed up to 24 hours.
 * It then reports the first non-zero result once and ends. startServer launches it once, and
 * closeServer clears the flag and keeps interrupting the connector until the thread dies.
 */
package com.evlalio;

import com.evlalio.connector.JConnector;

public  class ReadServer extends Thread
{
	
	public void setConnector(JConnector cnn) {connector = cnn;}
	
	public void setNotifior(Notifior ntf){notifior = ntf;}
	
	public void startServer()throws IllegalThreadStateException
	{
		Log.println("ReadServer.startServer()");
		// Repeated calls are ignored while the flag is set, because a Thread cannot be started
		// twice.
		if(isStarted) return;
		try {
			connector.interrupt(JConnector.RD);
            isStarted  = true;
            start();
		} catch(IllegalThreadStateException ex){
			throw ex;
		}
	}


	public void closeServer() 
	{
		Log.println("ReadServer.closeServer()");
		isStarted = false;
		try{
			// Both interrupt calls repeat every 10 ms until run returns.
			while(this.isAlive()){
				connector.interrupt(JConnector.RD);
				connector.interrupt(JConnector.WR);
				join(10);				
			}
		} catch(InterruptedException e) {Log.print(e); }
		
	}
	
	public boolean isRunning(){ return(isStarted & isAlive());} 
	
	public void run()
	{
		int retlen =0;
		byte buf[] = new byte[MAXBUF];
		
		if(connector == null || !connector.isOpened()) 
		{
			if(notifior != null) notifior.notify(Notifior.INPUT, -1, null);				
			return;
		}

		while(isStarted &&  (retlen=connector.read(buf,MAXTIME))==0	){
			if(!isStarted) break;
			
			Sleep.For(30);	
		}
	
		// An INTERRUPTED result or a cleared flag ends quietly, while any other negative count still
		// reaches the notifior.
		if( JConnector.INTERRUPTED ==retlen || !isStarted) {
			Log.println("end of thread read server.");
			return;
		}
			
		if(notifior != null) notifior.notify(Notifior.INPUT, retlen, buf);
		
		Log.println(">>Server ended, "+retlen);		
	} //end run();

	
	private Notifior notifior;

	/**
	 * 24 hours in milliseconds, 86,400,000.
	 */
	private static int MAXTIME =24*60 *60*1000;
	private static int MAXBUF = 
            1024;

	private  JConnector connector;
	private volatile boolean isStarted=false;


}  //end class
