/*
 * Implements a JavaPOS magnetic stripe reader service on top of a JConnector link. open() opens
 * the connector named in the JposEntry and reads the firmware version. claim() configures the
 * device and starts two Eventor queues, and setDeviceEnabled(true) starts a ReadServer that calls
 * notify() with each swipe's raw bytes. notify() splits the bytes into tracks with Card and queues
 * either a DataEventMsr or an ErrorEventMsr; prefireDataEvent fills the card fields just before a
 * data event is delivered, and postfireErrorEvent acts on the application's error response. These
 * callbacks and the property getters share the card fields, dataEventEnabled and serviceState, and
 * StatusUpdated reconfigures the device when the connector reports it plugged back in.
 */
package com.evlalio;

import com.evlalio.Card.Card;
import com.evlalio.Card.Track;
import com.evlalio.connector.ConnectorListener;
import com.evlalio.connector.JConnector;
import com.evlalio.parse.CcTrack1Parse;
import com.evlalio.parse.CcTrack2Parse;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.events.JposEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService19;

public class MinimagService implements MSRService19,
	JposConst,
	MSRConst,
	Notifior,
	serviceConst,
	ConnectorListener
{
	// for property
	protected boolean opened;
	/**
	 * Used both as the claim flag and as the monitor that claim() waits on and release() notifies.
	 * It is created in open(), so getClaimed and setDeviceEnabled rely on open() having run.
	 */
	protected ClaimObject claimed;//true if has been claimed,
	protected boolean autoDisable;
	protected boolean deviceEnabled;
	protected boolean dataEventEnabled;
	protected boolean freezeEvents;
	protected String checkHealthResult;
	protected int errorReportingType;
	/**
	 * Bitmask of MSR_TR_* values; notify() drops any track whose bit is clear before it builds the
	 * data event.
	 */
	protected int tracksToRead;
	/**
	 * When true, handleSentinel keeps the leading byte of each track; when false it drops that
	 * byte along with one more trailing byte.
	 */
	protected boolean transmitSentinels;
	
	/**
	 * These card fields are filled by prefireDataEvent and the name parsers and reset by
	 * clearCardData. The property getters read them and turn a null into an empty string or array.
	 */
	protected byte []track1Discretionary;
	protected byte []track2Discretionary;
	protected String title;
	protected String suffix;
	protected String serviceCode;
	protected String middleInitial;
	protected String firstName;
	protected String surname;
	protected String expirationDate;
	protected String accountNumber;
	/**
	 * Whether the reader runs in decode mode. parseDecodeData can only stay true while this is
	 * true, as setDecodeData(false) and setParseDecodeData(true) both enforce.
	 */
	protected boolean decodeData;
	protected boolean parseDecodeData;

	/**
	 * Once the service is open, getState reports this value. A disconnect or an error event sets
	 * it to error, and reconnection or the error response sets it back to idle.
	 */
	protected int serviceState;
	
	/**
	 * Sentinel-handled track bytes of the last delivered data event; they are set in
	 * prefireDataEvent, not when the swipe is read.
	 */
	protected byte []track1Data;
	protected byte []track2Data;
	protected byte []track3Data;
	protected byte []track4Data;
	
	//Data Node
	protected EventCallbacks eventCallbacks;
	/**
	 * These match the EventCallbacks method names and are handed to Eventor.start together with
	 * eventCallbacks.
	 */
	protected static final String fireDataEventName = "fireDataEvent";
	protected static final String fireErrorEventName = "fireErrorEvent";
	/**
	 * A new instance replaces this each time the device is enabled; it calls back into notify().
	 */
	protected ReadServer readServer;
   protected JConnector connector;
   private DeviceConfigurer deviceConfigurer;
   
   /**
    * Passed to both eventors at claim time; true only while data events are enabled and events are
    * not frozen.
    */
   protected Condition fireEventCondition = new Condition()
   {
   	public boolean isReady()
   	{
   	    if( dataEventEnabled && !freezeEvents )
   	    {
   	    	return true;
   	    }
   	    return false;
   	}
   };
   
   protected Eventor dataEventor;
   protected Prefire prefireDataEvent = new Prefire()
   {
	// Runs just before a queued data event is delivered. It clears old card data and sets
	// dataEventEnabled false, so the application must enable it again before the next event passes
	// the condition. The lengths given to setStatus are the lengths after sentinel handling, zero
	// for a missing track.
	public boolean prefire(JposEvent evt)
	{
		clearCardData();
		dataEventEnabled = false;
		try
		{
			DataEventMsr dee = (DataEventMsr)evt;
			track1Data = handleSentinel(dee.getTrack1());
			track2Data = handleSentinel(dee.getTrack2());
			track3Data = handleSentinel(dee.getTrack3());
			track4Data = handleSentinel(dee.getTrack4());
			int t1 = (track1Data == null)? 0: track1Data.length;
			int t2 = (track2Data == null)? 0: track2Data.length;
			int t3 = (track3Data == null)? 0: track3Data.length;
			int t4 = (track4Data == null)? 0: track4Data.length;
			dee.setStatus(t1,t2,t3,t4);
			// With parsing off, only the track properties are set; the account, name and date
			// fields stay empty from clearCardData.
			if(!parseDecodeData)
				return true;
			// The parsers get the unstripped track bytes from the event, not the sentinel-handled
			// copies.
			if((dee.getTrack1()!=null) && (dee.getTrack1().length>0))
			{
				CcTrack1Parse tp = new CcTrack1Parse();
				if(tp.parse(dee.getTrack1()))
				{
					String an1 = new String(tp.account);
					if(an1.length() > 0)
						accountNumber = an1;
					else
						accountNumber = "";
					expirationDate = new String(tp.expirationDate);
					track1Discretionary = duplicate(tp.discretionaryData);
					serviceCode = new String(tp.serviceCode);
					nameParse(new String(tp.name));
				}
			}
			// Track 2 cross-checks the account number from track 1: if track 1 gave none, track
			// 2's is used; if both exist and differ, for example 1234 against 5678, the account
			// becomes empty. The expiration date and service code from track 2 replace those from
			// track 1.
			if((dee.getTrack2()!=null) && (dee.getTrack2().length>0))
			{
				CcTrack2Parse tp = new CcTrack2Parse();
				if(tp.parse(dee.getTrack2()) == true)
				{
					String an2 = new String(tp.account);
					if(accountNumber.length() == 0)
						accountNumber = an2;
					else if(an2.compareTo(accountNumber)!=0)
						accountNumber = "";
					expirationDate = new String(tp.expirationDate);
					serviceCode = new String(tp.serviceCode);
					track2Discretionary = duplicate(tp.discretionaryData);
				}
			}
			return true;
		}
		catch(Exception ex)
		{
			Log.print(ex);
			return false;
		}
	}
   };
   
   protected Postfire postfireDataEvent = new Postfire()
   {
	public void postfire(JposEvent evt)
	{
	}
   };
   
   /**
    * Picks the slash parser if the name contains any '/', else the space parser. An
    * IndexOutOfBoundsException from either parser only produces a warning, so the name fields may
    * be left partly filled.
    */
   void nameParse(String str)
   {
      if( (str == null) || (str.length() == 0) )
         return;
         
      char format = ' ';
      //determine the format
      for(int i = 0; i < str.length(); i++)
      {
         if( str.charAt(i) == '/')
         {
            format = '/';
            break;
         }
      }
      try
      {
         switch(format)
         {
            case ' ':
               {
                  nameParseSpace(str);
                  break;
               }
            case '/':
               {
                  nameParseSlash(str);
                  break;
               }
         }
      }
      catch (IndexOutOfBoundsException e)
      {
         System.err.println("warning: name parse get fail");
      }
      return;
   }
   
   /**
    * Parses a name in first, middle initial, surname, suffix order. For "JOHN Q PUBLIC JR" the
    * last word JR has at most two characters and becomes the suffix; then PUBLIC becomes the
    * surname, Q the middle initial and JOHN the first name.
    */
   void nameParseSpace(String str) throws IndexOutOfBoundsException
   {
      surname = "";
      firstName = "";
      title = "";
      middleInitial = "";
      firstName = "";
      suffix = "";

      String part = str.trim();
      int n;
      //to parse suffix, if exist
      for( n = part.length() - 1; n >= 0; n-- )
      {
         if( part.charAt(n) == ' ' )
         {
            n++;
            break;
         }
      }

      // A last word of one or two characters is taken as the suffix, so "JOHN LI" yields suffix
      // LI, an empty surname and first name JOHN. n then moves back onto the space before that
      // word.
      if( (n > 0) && ( (part.length() - n) <= 2 ) )
      {
         for(int i = n; i < part.length(); i++)
         {
            suffix = suffix+part.charAt(i);
         }
         n--;
      }
      else
         n = part.length();
         
      part = part.substring(0, n);
      
      //to parse last name ( surname )
      n = part.length();
      // With no space left, n stays at the length and the surname is empty, so a single word such
      // as PUBLIC ends up as the first name.
      for(int i = n - 1; i >= 0; i--)
      {
         if( part.charAt(i) == ' ' )
         {
            n = i + 1;
            break;
         }
      }
      if( n > 0 )
      {
         surname = part.substring(n);
         surname = surname.trim(); //remove left spaces;
         part = part.substring(0, n); 
      }
         
      part = part.trim();
      
      //to parse middle initial, if exist
      for(n = part.length() - 1; n > 0; n--)
      {
         if( part.charAt(n) == ' ')
         {
            n++;
            break;
         }
      }
      // Only a final word of exactly one character counts as the middle initial. A longer one
      // stays in the first name, so "JOHN QUINCY" is the first name as a whole.
      if( (part.length() - n) == 1)
      {
         middleInitial = middleInitial+part.charAt(n);
         part = part.substring(0, n); //now part is first name
         part = part.trim(); //remove right-side spaces
      }

      firstName = part.trim(); //first name
   }
   
   /**
    * Parses a surname/first-name form. For "PUBLIC/JOHN Q.MR" the part before the slash gives
    * surname PUBLIC. After the slash, the text that follows the last '.' gives title MR, and the
    * character after the last remaining space gives middle initial Q, leaving first name JOHN.
    */
   void nameParseSlash(String str) throws IndexOutOfBoundsException
   {
      surname = "";
      firstName = "";
      title = "";
      middleInitial = "";
      firstName = "";
      suffix = "";
      
      // fpart collects everything before the first '/' and bpart everything after it; any later
      // slashes stay in bpart.
      String fpart = "";
      String bpart = "";
      int i, n;
      
      //to parse from '/' to foward section and back section
      for(i = 0; i < str.length(); i++)
      {
         if( str.charAt(i) == '/' )
         {
            i++;
            break;
         }
         fpart = fpart+str.charAt(i);
      }
      for( ; i < str.length(); i++)
         bpart = bpart+str.charAt(i);
      bpart = bpart.trim();
      
      //to parse forward section to last name and suffix
      fpart = fpart.trim();
      for(n = fpart.length() - 1; n >= 0; n--)
      {
         if( fpart.charAt(n) == ' ' )
         {
            n++;
            break;
         }
      }

      // A last word of up to three characters after a space is the suffix, so "PUBLIC III" gives
      // suffix III. The surname is then the text before that word, trimmed.
      if( n > 0 )
      {
         if( ((fpart.length() - 1) - n) <= 2 )
         {
            for(i = n; i < fpart.length(); i++)
            {
               suffix = suffix+fpart.charAt(i);
            }
         }
         else 
            n = fpart.length();
      }
      else
         n = fpart.length();
         
      for(i = 0; i < n; i++)
      {
         surname = surname+fpart.charAt(i);
      }
      surname = surname.trim();
      
      //to parse back section to first name, title and middle initial
      for( n = bpart.length() - 1; n >= 0; n--)
         if( bpart.charAt(n) == '.')
            break;
      // A '.' at index 0 is not taken as the title separator, since n must be positive.
      if( n > 0)
      {
         for( i = n + 1; i < bpart.length(); i++)
         {
            title = title+bpart.charAt(i);
         }
         bpart = bpart.substring(0, n);
      }

      for( n = bpart.length() - 1; n >= 0; n--)
         if( bpart.charAt(n) == ' ')
            break;
      // Only the first character of the final word is kept here, so "JOHN QUINCY" gives middle
      // initial Q and first name JOHN.
      if( n > 0 )
      {
         if( ((bpart.length() - 1) - n ) > 0 )
         {
            middleInitial = middleInitial+bpart.charAt(n+1);
            bpart = bpart.substring(0, n);
         }
      }
      
      firstName = bpart.trim();
   }
   
   protected Prefire prefireErrorEvent = new Prefire()
   {
	   // Runs before a queued error event is delivered. Data events are disabled, and the state
	   // becomes error until postfireErrorEvent sets it back.
	   public boolean prefire(JposEvent evt)
	   {
		   dataEventEnabled = false;
		   try
		   {
			   serviceState = JPOS_S_ERROR;
			   return true;
		   }
		   catch(Exception ex)
		   {
			   Log.print(ex);
			   return false;
		   }    
	   }
   };
   
   protected Postfire postfireErrorEvent = new Postfire()
   {
		// Runs after the application has handled an error event and acts on the response the
		// application set. Retry and clear only return the state to idle.
		public void postfire(JposEvent evt)
		{
			if(!(evt instanceof ErrorEventMsr))
			{
				Log.println(">>Warning, an unknown type JposEvent at error event process");
				return;
			}
			ErrorEventMsr eem = (ErrorEventMsr)evt;
         switch(eem.getErrorResponse())
         {
            case JPOS_ER_RETRY:
            case JPOS_ER_CLEAR:
            {
               serviceState = JPOS_S_IDLE;
               break;
            }
            // Continue-input on a track-level error first delivers the saved data event through
            // the same prefire step. It then fires a follow-up input error with a clear response.
            // Both go straight to eventCallbacks rather than through the eventor queues.
            case JPOS_ER_CONTINUEINPUT:
            {
					// A continue-input answer to an input-locus event, such as the follow-up sent
					// below, ends here without resending data.
					if(eem.getErrorLocus() == JPOS_EL_INPUT)
					{
						break;
					}
					if(eem.dataEvt != null)
					{
						prefireDataEvent.prefire(eem.dataEvt);
						eventCallbacks.fireDataEvent(eem.dataEvt);
					}
					ErrorEventMsr cee = new ErrorEventMsr(eventCallbacks.getEventSource(),
						JPOS_E_FAILURE, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
					eventCallbacks.fireErrorEvent(cee);
             	break;
            }
         }
         // Whatever the response, the state ends idle.
         serviceState = JPOS_S_IDLE;
      }
   };
      
	protected Eventor errorEventor;
	
   protected JposEntry jposEntries;
	
	/**
	 * Status codes that StatusUpdated compares against the value the connector reports.
	 */
	private static final int STATUS_DISCONN = 0;
	private static final int STATUS_CONN = 1;
	/**
	 * Set when the connector reports a disconnect. While it is true, setDecodeData skips its
	 * no-change shortcut, so the mode can be sent to the device again after reconnection.
	 */
	private boolean deviceRemoved;
	
	/**
	 * Only stores the configuration; the connector is opened in open().
	 */
	public MinimagService(JposEntry jp_entries)
	{
		serviceState = JPOS_S_CLOSED;
		jposEntries = jp_entries;
	}
   
   //MSRService19
	public String getCheckHealthText() throws JposException
	{
		if( !opened )
			throw new JposException(JposConst.JPOS_E_CLOSED, "Service closed");
      
      return checkHealthResult;
	}
   
	public boolean getClaimed() throws JposException
	{
   	if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed 1");
      return claimed.booleanValue();
	}
	public boolean getDeviceEnabled() throws JposException
	{
		if( !opened )
			throw new JposException(JposConst.JPOS_E_CLOSED, "Server closed 364");
      return deviceEnabled;
	}

   /**
    * Requires the service to be open and claimed and a connector to exist. Enabling purges pending
    * connector input and starts a new ReadServer; deviceEnabled becomes true only if the thread
    * starts, and a start failure is logged, not thrown. Disabling asks the server to close, every
    * 5 ms, until it stops, then detaches it. When autoDisable is off, notify() calls this with
    * true again after each swipe.
    */
   public void setDeviceEnabled(boolean deviceEnabled) throws JposException
	{
      Log.println("setDeviceEnabled():"+deviceEnabled);
      if( !opened )
			throw new JposException(JposConst.JPOS_E_CLOSED, "Server closed 298");
      else if( !claimed.booleanValue() )
         throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
      else if(connector == null)
         throw new JposException(JPOS_E_FAILURE, "connector is not ready");
      
		if(deviceEnabled)
		{
			connector.interrupt(JConnector.PURGE);
			try
			{
				readServer = new ReadServer();
				readServer.setConnector(connector);
				readServer.setNotifior(this);
				readServer.startServer();
	         this.deviceEnabled = true;
			}
			catch(java.lang.IllegalThreadStateException ex)
			{
	      	Log.println(new StringBuffer("start server exception, ").append(ex).toString());
			}
		}
		else 
		{
	      if(readServer != null)
	      {
	        	while(readServer.isRunning())
				{
					readServer.closeServer();
					Sleep.For(5);
					Log.println("waiting the readServer to close.");
				}
				readServer.setNotifior(null);
				readServer = null;
			}
			this.deviceEnabled = false;
      }
   }

   public String getDeviceServiceDescription() throws JposException
	{
      if(connector != null)
      {
         return new StringBuffer("JPOS service for MiniMag II ").append(connector.getTypeName()).toString();
      }
      return serviceDesc;
	}
	
   public int getDeviceServiceVersion() throws JposException
	{
      return serviceVersion;
   }
	
   public boolean getFreezeEvents() throws JposException
   {
   	if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed 293");
      return freezeEvents;
	}
	
   public void setFreezeEvents(boolean freezeEvents) throws JposException
   {
   	if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed 294");
		this.freezeEvents = freezeEvents;
	}
	
   public String getPhysicalDeviceDescription() throws JposException
	{
		if( !opened )
			throw new JposException(JposConst.JPOS_E_CLOSED, "Service closed 2");
      return (deviceConfigurer==null)? "MiniMag II Example Corp 2005~2010": deviceConfigurer.fmVerString;
	}
	
   public String getPhysicalDeviceName() throws JposException
	{
		if( !opened )
			throw new JposException(JposConst.JPOS_E_CLOSED, "Service closed 3");
      return physicalName;
   }

   /**
    * Reports closed whenever the service is not open, whatever serviceState holds.
    */
   public int getState() throws JposException 
	{
    	if(!opened)
      	return (JPOS_S_CLOSED);
      
      return serviceState;
	}
   
	/**
	 * Connector listener callback. A disconnect marks the device removed and sets the state to
	 * error. A connect after removal, while claimed, reconfigures the device, applies the decode
	 * mode again and restarts reading if the device was enabled but its ReadServer has stopped.
	 * Any failure queues a no-hardware error and leaves the state error with deviceRemoved set, so
	 * the next connect tries again. When not claimed, reconnection only returns the state to idle.
	 */
	public void StatusUpdated(int state)
	{
		Log.println("OnStatusUpdated "+state);
		if(state == STATUS_DISCONN)
		{
			deviceRemoved = true;
			this.serviceState = JPOS_S_ERROR;
		}
		else if(state == STATUS_CONN && deviceRemoved)
		{
			if(claimed.booleanValue())
			{
				// IO_BRCMD is issued before and after configuring, the same sequence that claim()
				// uses.
				connector.ioctrl(JConnector.IO_BRCMD, 0L);
				if(!this.deviceConfigurer.configureDevice())
				{
					Log.println("ERROR: fail to configre device when device re-plugin.");
					connector.ioctrl(JConnector.IO_BRCMD, 0L);
					
					ErrorEventMsr cee = new ErrorEventMsr(eventCallbacks.getEventSource(),
						JPOS_E_NOHARDWARE, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
					errorEventor.put(cee);
					return;
				}
				connector.ioctrl(JConnector.IO_BRCMD, 0L);
				try
				{
					setDecodeData(this.decodeData);
					if(deviceEnabled && !readServer.isRunning())
						setDeviceEnabled(true);
				}
				catch(JposException je)
				{
					Log.println("ERROR: fail to setDecodeData when device re-plugin.");
					ErrorEventMsr cee = new ErrorEventMsr(eventCallbacks.getEventSource(),
						JPOS_E_NOHARDWARE, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
					errorEventor.put(cee);
					return;
				}
			}
			this.serviceState = JPOS_S_IDLE;
			deviceRemoved = false;
		}
   }
   
 	/**
 	 * Calling open a second time does nothing. The connector name comes from the JposEntry
 	 * property named by connectorName. If the device does not answer the firmware query, the
 	 * connector is closed and no-hardware is thrown. Properties get their defaults only after the
 	 * hardware checks, and opened is set last, so a failed open leaves every opened-guarded call
 	 * throwing closed.
 	 */
 	public void open(String logicalName, EventCallbacks cb) throws JposException
	{
		Log.println("open()");
		if( opened )
			return;
		String devName = (String)jposEntries.getPropertyValue(connectorName);
		if(devName == null)	
			throw new JposException( JPOS_E_FAILURE,
				"No connector class found in the jpos.xml");
		connector = new JConnector();
		if( connector.open(devName) )
		{
			connector.register(this);
		}
		else
			throw new JposException( JPOS_E_NOHARDWARE,
				new StringBuffer("Fail to open connector,").append(devName).toString());
		
		deviceConfigurer = new DeviceConfigurer(connector);
		connector.ioctrl(JConnector.IO_BRCMD, 0L);
		if(!deviceConfigurer.getFmVer())
		{
			connector.close();
			throw new JposException(JPOS_E_NOHARDWARE, "The device fail to response or no device.");
		}
		
		Sleep.For(200);
		connector.ioctrl(JConnector.IO_BRDATA, 0L);
		
		decodeData = true;
		
      eventCallbacks = cb;
      claimed = new ClaimObject(false);
      dataEventEnabled = false;
      errorReportingType = MSR_ERT_CARD;
      tracksToRead = MSR_TR_1_2_3;
      freezeEvents = false;
      deviceEnabled = false;
      transmitSentinels = false;
      parseDecodeData = true;
      serviceState = JPOS_S_IDLE;
      clearCardData();
      deviceRemoved = false;
		opened = true;
	}

   /**
    * Releases a claim first, with a failure only warned about, then closes the connector.
    * clearInput runs before opened is cleared because it throws when the service is not open.
    */
   public void close() throws JposException
	{
		Log.println("close()");
		if( !opened )
			return;
      
		try
		{
			if( claimed.booleanValue() )
				release();
		}
		catch(JposException ex ) 
		{
			System.err.println("Warning, fail to release when close");
		}
      
      if(connector!=null && connector.isOpened())
      {
         connector.close();
      }
      
			clearInput();
			serviceState = JPOS_S_CLOSED;
			opened = false;
	}

	/**
	 * The timeout works as follows: 0 fails at once if the service is already claimed, and -1
	 * becomes wait(0), which waits until notified. A positive value waits up to that many
	 * milliseconds, and other negative values make wait throw, which is reported as illegal. Only
	 * one wait is done, so if the claim is still held on waking, for example because another
	 * waiter got it first, timeout is thrown.
	 */
	public void claim(int timeout) throws JposException
	{
		Log.println("claim()");
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed 189");
      if(connector == null)
         throw new JposException(JPOS_E_FAILURE, "connector is not binded");
			
		synchronized(claimed)
		{
			if( claimed.booleanValue() )
			{
				try
				{
					if(timeout == 0)
						throw new JposException(JPOS_E_TIMEOUT, "Fail to claim serice object, time out");
					timeout = timeout == -1? 0: timeout;
					claimed.wait(timeout);
					if(claimed.booleanValue())
						throw new JposException(JPOS_E_TIMEOUT, "Fail to claim serice object, time out");
					else
						claimed.set(true);
				}
				catch(InterruptedException ex)
				{
					throw new JposException(JPOS_E_FAILURE, "Interrupted by other thread");
				}
				catch(IllegalArgumentException ex)
				{
					throw new JposException(JPOS_E_ILLEGAL, "negitve timeout");
				}
			}//if(claim.booleanValue()==true)
	      else
	      {
	      	claimed.set(true);
	      }
		}//synchronized
      
      // After claiming, the device is configured and, when decodeData is false, put into raw mode.
      // Each failure sets the claim flag back to false before throwing.
      connector.ioctrl(JConnector.IO_BRCMD, 0L);
      if(! deviceConfigurer.configureDevice())
			{
            connector.ioctrl(JConnector.IO_BRCMD, 0L);
				claimed.set(false);
				throw new JposException(JPOS_E_FAILURE, "Fail to confgiure device!!");
			}
			if( (!getDecodeData()) && (!deviceConfigurer.enterRawOpos()) )
			{
            connector.ioctrl(JConnector.IO_BRCMD, 0L);
				claimed.set(false);
				throw new JposException(JPOS_E_FAILURE, "Fail to confgiure device!!!");
			}
            connector.ioctrl(JConnector.IO_BRCMD, 0L);
		// Starts two Eventor queues, one for data and one for errors. They share
		// fireEventCondition, and each has its own prefire and postfire.
		dataEventor = new Eventor();
		dataEventor.setPostfire(postfireDataEvent);
		if(! dataEventor.start(eventCallbacks,
			fireDataEventName, fireEventCondition, prefireDataEvent))
		{
			claimed.set(false);
			throw new JposException(JPOS_E_FAILURE, "unable to start data evetor server.");
		}
		errorEventor = new Eventor();
		errorEventor.setPostfire(postfireErrorEvent);
		if(! errorEventor.start(eventCallbacks,
			fireErrorEventName, fireEventCondition, prefireErrorEvent))
		{
			claimed.set(false);
			throw new JposException(JPOS_E_FAILURE, "unable to start error eventor server");
		}
	}

	/**
	 * Disables the device first, so the ReadServer stops before the eventors are stopped. Clearing
	 * the claim and calling notifyAll wakes any claim() waiting on the same object. Releasing when
	 * not claimed returns without resuming the device.
	 */
	public void release() throws JposException
	{
		Log.println("release()");
		if( !opened )
			return;
			
      if( getDeviceEnabled() )
      {
         setDeviceEnabled(false);
      }
			
		synchronized( claimed )
		{
			if( !claimed.booleanValue() )
			{
				return;
			}

			if( dataEventor != null )
			{
				dataEventor.stop();
				dataEventor = null;
			}
			if( errorEventor != null )
			{
				errorEventor.stop();
				errorEventor = null;
			}
			try
			{
				claimed.set(false);
				claimed.notifyAll(); //notify waiting for claim
				Log.println("success ClaimObject notify all");
		   }
			catch(Exception ex)
			{
				Log.print(ex);
				throw new JposException(JPOS_E_FAILURE, ex.toString());
			}
		}//synchronized
		
		if(connector !=null && connector.isOpened())
		{
			if(! deviceConfigurer.resumeDevice())
				Log.println("Warning, fail to set back device");
		}
	}
	
	/**
	 * Only stores a fixed result text for getCheckHealthText; the device is not contacted at any
	 * level.
	 */
	public void checkHealth(int level) throws JposException
	{
		if( !opened )
			throw new JposException(JposConst.JPOS_E_CLOSED, "Services closed");
		checkHealthResult = "Simple check health successful.";
	}
	
	public void directIO( int command, int[] data, Object object) throws JposException
	{
	}
	
	/**
	 * Resets strings to empty and arrays to null; the getters turn the nulls into empty arrays.
	 */
	private void clearCardData()
	{
		track1Data = null;
		track2Data = null;
		track3Data = null;
		track4Data = null;
		firstName = "";
		surname = "";
		title = "";
		track1Discretionary = null;
		track2Discretionary = null;
		suffix = "";
		serviceCode = "";
		middleInitial = "";
		expirationDate = "";
		accountNumber = "";
	}

   public boolean getCapISO() throws JposException
   {
      return true;
   }

   public boolean getCapJISOne() throws JposException
   {
      // The JIS capabilities require firmware above 1.3 and are false before open() has created
      // the configurer.
      return (deviceConfigurer==null)?false:deviceConfigurer.fmVersion > 1.3;
   }

   public boolean getCapJISTwo() throws JposException
   {
      return (deviceConfigurer==null)?false:deviceConfigurer.fmVersion > 1.3;
   }

   public String getAccountNumber() throws JposException
   {
   	if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed 532");
		return (accountNumber==null)?"":accountNumber;
   }

   public boolean getAutoDisable() throws JposException
   {
   	if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed 4");
		return autoDisable;
	}
	
   public void setAutoDisable(boolean autoDisable) throws JposException
   {
   	if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed ");
		this.autoDisable = autoDisable;
	}
	
   /**
    * Counts the events still queued in the data eventor; zero before claim and after release.
    */
   public int getDataCount() throws JposException
   {
   	if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed 675");
      if(dataEventor == null)
         return 0;
		return dataEventor.getCount();
   }
   
   public boolean getDataEventEnabled() throws JposException
   {
   	if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed 201");
		return dataEventEnabled;
	}
	
   public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
   {
		Log.println("setDataEventEnabled:"+dataEventEnabled);
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed 254");
		this.dataEventEnabled = dataEventEnabled;
	}
	
	public boolean getDecodeData() throws JposException
	{
		return decodeData;
	}
	
	/**
	 * When not claimed, the value is only recorded, and claim() applies raw mode later. When
	 * claimed, a Windows 98 system with a serial connector refuses raw mode. Firmware 1.69 or
	 * newer switches mode with reading paused and restarted around the switch, and decodeData
	 * changes only if the switch succeeded. Older firmware accepts only true. A raw request clears
	 * parseDecodeData.
	 */
	public void setDecodeData(boolean bv) throws JposException
	{
		if(decodeData == bv && !deviceRemoved)
			return;
		if(getClaimed() == false)
		{
			decodeData = bv;
			if(!bv)
				parseDecodeData = false;
			return;
		}
		String osname = System.getProperties().getProperty("os.name");
		if(osname.compareToIgnoreCase("Windows 98")==0
			&& connector.getType() == JConnector.TYPE_SERIAL
			&& !bv)
		{
			decodeData = true;
			throw new JposException(JPOS_E_ILLEGAL, "Decode shuld set true if connector is serial and OS is Windows 98.");
		}
		
		if(deviceConfigurer.fmVersion >= 1.69)
		{
			connector.interrupt(JConnector.PURGE);
			boolean bDevEn = deviceEnabled;
			if(bDevEn)
				setDeviceEnabled(false);
			boolean ret;
			if(bv)
				ret = deviceConfigurer.enterDecodeOpos();
			else 
			{
				ret = deviceConfigurer.enterRawOpos();
				parseDecodeData = false;
			}
			if(bDevEn)
				setDeviceEnabled(true);

			if(!ret)
			{
				throw new JposException(JPOS_E_FAILURE, "Fail to set DecodeData");
			}
			decodeData = bv;
			return;
		}
		else if(!bv)
			throw new JposException(JPOS_E_ILLEGAL, "Decode shuld set true if firmware version is less then v1.69.");
		else
		{
			decodeData = true;
			return;
		}
	}
	
	public int getErrorReportingType() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
      return errorReportingType;
	}

	/**
	 * Only track and card reporting are accepted. notify() uses this value to choose between a
	 * single card-level failure and a per-track error event.
	 */
	public void setErrorReportingType(int errorReportingType) throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
      Log.println(new StringBuffer("enter setErrorReportingType(").append(errorReportingType).append(")").toString());
      switch(errorReportingType)
      {
         case MSR_ERT_TRACK:
         {
         	break;
         }
         case MSR_ERT_CARD:
         {
         	break;
         }
         default:
         {
            throw new JposException(JPOS_E_ILLEGAL, new StringBuffer("Illegal error report type").append(errorReportingType).toString());
         }
      }
      this.errorReportingType = errorReportingType;
   }
	
	public String getExpirationDate() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
      return (expirationDate==null)?"":expirationDate;
	}
	
	public String getFirstName() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
      return (firstName==null)?"":firstName;
	}
	
	public String getMiddleInitial() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
      return (middleInitial==null)?"":middleInitial;
	}

   public boolean getParseDecodeData() throws JposException
   {
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return parseDecodeData;
	}
	
	/**
	 * Turning parsing on also forces decode mode through setDecodeData; turning it off leaves the
	 * decode mode as it is.
	 */
	public void setParseDecodeData(boolean val) throws JposException
	{
		parseDecodeData = val;
		if(val)
			setDecodeData(true);
	}
	
	public String getServiceCode() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
      return (serviceCode==null)?"":serviceCode;
	}
	public String getSuffix() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
      return (suffix==null)?"":suffix;
	}
	
	public String getSurname() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
      return (surname==null)?"":surname;
	}

	public String getTitle() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
      return (title==null)?"":title;
	}

	public byte[] getTrack1Data() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return (track1Data==null)?(new byte[0]):track1Data;
	}

	public byte[] getTrack1DiscretionaryData() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return (track1Discretionary==null)?(new byte[0]):track1Discretionary;
	}

	public byte[] getTrack2Data() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return (track2Data==null)?(new byte[0]):track2Data;
	}

	public byte[] getTrack2DiscretionaryData() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
    return (track2Discretionary==null)?(new byte[0]):track2Discretionary;
	}

	public byte[] getTrack3Data() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
    return (track3Data==null)?(new byte[0]):track3Data;
	}

	public int getTracksToRead() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
    return tracksToRead;
	}

	/**
	 * With the standard MSR_TR_* bits 1, 2, 4 and 8, any combination from track 1 alone to all
	 * four tracks is accepted, that is 1 to 15.
	 */
	public void setTracksToRead(int tracksToRead) throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		if(tracksToRead >=MSR_TR_1 && tracksToRead <= MSR_TR_1_2_3_4)
			this.tracksToRead = tracksToRead;
		else
			throw new JposException(JPOS_E_ILLEGAL, "illegal value to set tracks to read.");
	}

	/**
	 * Drops the events still queued in both eventors and clears the card fields.
	 */
	public void clearInput() throws JposException
	{
		if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Server closed");
      if(dataEventor != null)
		dataEventor.clear();
		if(errorEventor != null)
		errorEventor.clear();
		clearCardData();
	}

   public int getCapPowerReporting() throws JposException
   {
      if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed 100");
      return JPOS_PR_NONE;
   }
   
   public int getPowerNotify() throws JposException
   {
       if( !opened )
			 throw new JposException(JPOS_E_CLOSED, "Service closed");
       return JPOS_PN_DISABLED;
   }
   
   /**
    * Only enabling is refused; other values are accepted without effect, and power notify is still
    * reported as disabled.
    */
   public void setPowerNotify(int powerNotify) throws JposException
	{
      if(powerNotify==JPOS_PN_ENABLED)
      throw new JposException(JPOS_E_ILLEGAL, "No capbility to report power state");
	}
   
   public int getPowerState() throws JposException
   {
      return JPOS_PS_UNKNOWN;
   }

   public boolean getCapTransmitSentinels() throws JposException
   {
      return true;
   }

   public byte[] getTrack4Data() throws JposException
   {
   	if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed, 4:21 PM");
      return (track4Data==null)?(new byte[0]):track4Data;
   }

   public boolean getTransmitSentinels() throws JposException
   {
   	if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed, 323");
      return transmitSentinels;
   }

   public void setTransmitSentinels(boolean transmitSentinels) throws JposException
   {
   	if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed, 324");
      this.transmitSentinels = transmitSentinels;
   }

   public boolean getCapStatisticsReporting() throws JposException
   {
   	if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed");
      return false;
   }
   
   public boolean getCapUpdateStatistics() throws JposException
   {
   	if( !opened )
			throw new JposException(JPOS_E_CLOSED, "Service closed");
      return false;
   }
   
   public void resetStatistics(String arg) throws JposException
   {
   }
   
   public void retrieveStatistics(String[]arg) throws JposException
   {
   }
   
   public void updateStatistics(String arg) throws JposException
   {
   }
   
   public boolean getCapCompareFirmwareVersion() throws JposException
   {
      if(!opened)
      {
         throw new JposException(JPOS_E_CLOSED, "Service Closed 101");
      }
		return false;
   }
   
   public boolean getCapUpdateFirmware() throws JposException
   {
      if(!opened)
      {
         throw new JposException(JPOS_E_CLOSED, "Service closed 102");
      }
		return false;
   }
   
   public void compareFirmwareVersion(String arg1, int []arg2) throws JposException
   {
   }
   
   public void updateFirmware(String arg) throws JposException
   {
   }
   public void deleteInstance() throws JposException
   {
   }
   
   /**
    * Queues a single card-level failure with a clear response; skipped if no error eventor exists,
    * as before claim or after release.
    */
   private void queueFailureEvent()
   {
   	if(errorEventor == null)
   		return;
		ErrorEventMsr cee = new ErrorEventMsr(eventCallbacks.getEventSource(),
			JPOS_E_FAILURE, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
		errorEventor.put(cee);
   }
   
	/**
	 * Called by the ReadServer, with result either a JConnector status code or the count of valid
	 * bytes in buf. Interrupts, device removal, a disabled device and a result of zero or less are
	 * ignored.
	 */
	public void notify(int type, int result, byte[]buf)
	{
		Log.println("Enter Notifior.notify(), result="+result);
		if(result == JConnector.INTERRUPTED)
			return;
   	else if(result == JConnector.DEV_REMOVED)
   	{
   		Log.println("Device is removed.");
   		return;
   	}
   	// A closed service makes getDeviceEnabled throw, which is also treated as disabled.
   	try
   	{
      	if(!getDeviceEnabled())
      		return;
     }
     catch(JposException je)
      {
   			return;
   	}
		
		if(result <= 0)
		{
			return;
		}

		// Only the first result bytes are copied and then split into up to four tracks by Card.
		clearCardData();
		byte []msrData =  new byte[result];
		for(int i = 0; i < result; i++)
		{
			msrData[i] = buf[i];
		}
		Card c = new Card();
		boolean parseRes = c.parseTrack(msrData);		
		byte []t1, t2, t3, t4;
		// A track is dropped when its bit is clear in tracksToRead; for example, with MSR_TR_1_2,
		// t3 and t4 stay null.
		t1 = ( (tracksToRead & MSR_TR_1) == 0 || c.tracks[0] == null)? null: c.tracks[0].data;
		t2 = ( (tracksToRead & MSR_TR_2) == 0 || c.tracks[1] == null)? null: c.tracks[1].data;
		t3 = ( (tracksToRead & MSR_TR_3) == 0 || c.tracks[2] == null)? null: c.tracks[2].data;
		t4 = ( (tracksToRead & MSR_TR_4) == 0 || c.tracks[3] == null)? null: c.tracks[3].data;
		
		DataEventMsr dem = new DataEventMsr(eventCallbacks.getEventSource(), t1, t2, t3, t4);
		//check if has error
		boolean success = parseRes;
		boolean[] ttr = new boolean[4];
		ttr[0] = (tracksToRead & MSR_TR_1) > 0;
		ttr[1] = (tracksToRead & MSR_TR_2) > 0;
		ttr[2] = (tracksToRead & MSR_TR_3) > 0;
		ttr[3] = (tracksToRead & MSR_TR_4) > 0;
		for(int i = 0; i < 4; i++) {
			Track t = c.tracks[i];
			if(ttr[i]) {
				if(t != null && t.error != null)
					success &= !t.error.isError();
				if(t != null && t.isExist)
					success &= t.isDecoded;
			}
		}
		
		// A good swipe is queued as a data event. Otherwise, card-level reporting queues a plain
		// failure and drops the data. Track-level reporting queues an error event that carries the
		// data event, so a continue-input response can still deliver it.
		if(success)
		{
			dataEventor.put(dem);
		}
		else if(errorReportingType == MSR_ERT_CARD)
		{
			queueFailureEvent();
		}
		else
		{
			int[] terrors = new int[4];
			for(int i = 0; i < 4; i++)
			{
				terrors[i] = JPOS_SUCCESS;
				if(c.tracks[i] == null || c.tracks[i].error == null ||
					!c.tracks[i].error.isError())
					continue;
				//the last matching error wins
				terrors[i] = c.tracks[i].error.startSentinel? JPOS_EMSR_START : JPOS_E_FAILURE;
				// Precedence runs other, then LRC, then end sentinel, then start sentinel, with a
				// plain failure if the error names none of these.
				terrors[i] = c.tracks[i].error.endSentinel? JPOS_EMSR_END : terrors[i];
				terrors[i] = c.tracks[i].error.lrc? JPOS_EMSR_LRC : terrors[i];
				terrors[i] = c.tracks[i].error.other? JPOS_E_FAILURE : terrors[i];
			}
			//one error code per track, packed a byte each
			int errorCode = terrors[0] + (terrors[1]<<8) + (terrors[2]<<16) + (terrors[3]<<24);
			ErrorEventMsr tee = new ErrorEventMsr(eventCallbacks.getEventSource(),
				JPOS_E_FAILURE, errorCode, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
			tee.dataEvt = dem;
			errorEventor.put(tee);
		}

		// Runs after every queued event, success or failure.
		checkDeviceEnabled();
	}
	
	/**
	 * Without autoDisable, reading restarts through setDeviceEnabled(true), which purges the
	 * connector and starts a new ReadServer. With autoDisable, only the flag drops, and the
	 * application must enable the device again.
	 */
	private void checkDeviceEnabled()
	{
		//set device disable if necessary
		try
		{
			if(!autoDisable)
				setDeviceEnabled(true);
			else
				deviceEnabled = false;
		}
		catch(JposException ex)
		{
			Log.print(ex);
			Log.println("Something wrong");
		}
	}

	/*!
	 * \param data is all datas with sentinels.
	 */
	private byte[] handleSentinel(byte []data)
	{
		// Tracks shorter than 3 bytes count as absent. Without sentinels the first byte and the
		// last two are removed, so 10 bytes give 7 starting at index 1; with sentinels only the
		// last byte is removed, giving 9 starting at index 0.
		if(data == null || data.length < 3)
			return null;
		//found the length
		int dataLen = transmitSentinels? data.length - 1 : data.length - 3;
		byte []temp = new byte[dataLen];
		int n = transmitSentinels? 0: 1;
		for(int i = 0; i < temp.length; i++)
		{
			temp[i] = data[n++];
		}
		return temp;
	}
	
	/**
	 * Copies the parser's array so the discretionary fields hold their own bytes; null stays null.
	 */
	private byte[] duplicate(byte[] org)
	{
		if(org == null)
			return null;
		byte[] ret = new byte[org.length];
		for(int i = 0; i < org.length; i++)
		{
			ret[i] = org[i];
		}
		return ret;
	}
   
}
