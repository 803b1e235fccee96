/*
 * Wraps a native device connector, with each public call forwarding to a private native method
 * from a JNI library loaded when the class initialises. open records the device name and the
 * opened flag. read and write return -1 until open succeeds, and close always clears the flag. A
 * single registered listener receives status events through fireEvent.
 */
package com.evlalio.connector;

import com.evlalio.Log;

public class JConnector {
	protected boolean opened;
	protected  String devName;

	public JConnector() {}

	public boolean open(String devName) {
		// A second open while already open returns false and keeps the current device.
		if(isOpened()) {
			return false;
		}
		this.devName=devName;
		opened= openj(devName);
		return opened;
	}

	public void close() {
		closej();
		opened=false;
	}

	public int write(byte[] buf, int timeout) {
		if(!isOpened()) {
			return -1;
		}
		return writej(buf, timeout);
	}

	public int read(byte[] buf, int timeout) {
		if(!isOpened()) {
			return -1;
		}
		return readj(buf, timeout);
	}

	public boolean isOpened() {
		return opened;
	}

	public boolean interrupt(int operation) {
		return interruptj(operation);
	}

	public int ioctrl(long operation, long param) {
		return ioctrlj(operation, param);
	}

	public int getType() {
		return getTypej();
	}

	public String getTypeName() {
		int index;
		index = getType();

		// Type codes 1 to 5 map to names[code-1], so TYPE_SERIAL (4) gives names[3]; any other
		// code gives Unknown.
		if(index <TYPE_USBKB || index > TYPE_KBHID) {
			return "Unknown";
		}

		return names[index-TYPE_USBKB];
	}

	public void register(ConnectorListener l) {
		connectorListener=l;
	}

	public void fireEvent(long a, long b){
		System.out.println("an event is received.\n");
		if((connectorListener !=null))
		{
			// Only the first argument, narrowed to int, reaches the listener.
			connectorListener.StatusUpdated((int)a);
		}
	}

	private native boolean TransCmdj(boolean trans);

	private native boolean openj(String devName);
	private native void closej();

	private native int writej(byte[] buf, int timeout);

	private native int readj(byte[] buf, int timeout);

	private native boolean interruptj(int operation);

	private native int ioctrlj(long operation, long param);

	private native int getTypej();

	private String[] names={
	        "USB Keyboard connector",
                "USB HID connector",
                "PS2 Keyboard connector",
                "Serial connector",
                "KBHID connector"
		};

	public static final int	TYPE_USBKB = 1;
	public static final int	TYPE_USBHID =2;
	public static final int	TYPE_PS2KB =3;
	public static final int	TYPE_SERIAL =4;
	public static final int	TYPE_KBHID =5;

	public static final int	WR = 0x00;
	public static final int	RD = 0x01;
	public static final int	PURGE = 100;

	public static final int	TIMEOUT = -1;
	public static final int	INTERRUPTED = -100;
	public static final int	DEV_REMOVED = -101;

	public static final int IO_BRCMD =0x1000;
	public static final int IO_BRDATA=0x1001;
	public static final int IO_CLAIM=0x1002;
	public static final int IO_RELEASE=0x1003;

	private ConnectorListener connectorListener;

	static {
		Log.println("Load JNI connector library...");
		// Runs once at class load; every native method depends on this library being present.
		System.loadLibrary("com_evlalio_connector_JConnector");
	}
}
