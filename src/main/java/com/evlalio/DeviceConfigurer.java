/*
 * Reads the device's firmware version and switches its operating mode by sending fixed command
 * frames chosen by that version. getFmVer must succeed first because it fills fmVersion; until
 * then 0.0 makes configureDevice and resumeDevice log an error and return false. Every mode
 * command goes through sendInnCmd, which writes a frame, reads the reply and judges success by its
 * first byte only. The shared connector must already be open.
 */
package com.evlalio;

import com.evlalio.connector.JConnector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DeviceConfigurer
{

    public DeviceConfigurer(JConnector conn)
    {
        connector = conn;
        fmVersion = 0.0;
        fmVerString = "";
    }

    public boolean configureDevice()
    {
        // Sent unconditionally with its result ignored, so the device leaves OPOS mode before any
        // version-specific setup.
        exitOpos();
        // Versions 1.3, 1.61, 1.66 and 1.67 are matched exactly, and 1.68 or higher by range. A
        // version such as 1.65 falls through to the error.
        if(fmVersion == 1.3 || fmVersion == 1.61)
            return configureDevice130();
        if(fmVersion == 1.66 || fmVersion == 1.67)
            return configureDevice166();
        if(fmVersion >= 1.68)
            return configureDevice168();
        Log.println("Error, bad or unknown firmware version");
        return false;
    }

    public boolean resumeDevice()
    {
        if(fmVersion == 1.3 || fmVersion == 1.61)
            return resumeDevice130();
        if(fmVersion == 1.66 || fmVersion == 1.67)
            return resumeDevice166();
        if(fmVersion >= 1.68)
            return resumeDevice168();
        else
        {
            Log.println("Error, bad or unknown frimware version");
            return false;
        }
    }

    private boolean configureDevice130()
    {
        // The &= form still sends the decode command when entering control mode fails. The result
        // is false if either step failed.
        boolean bret = enterCtlMode();
        bret &= enterDecodeOpos();
        return bret;
    }

    private boolean resumeDevice130()
    {
        return exitOpos();
    }

    private boolean configureDevice166()
    {
        // Non-short-circuit & sends both commands even if the first fails.
        return enterAltAndEng() & enterDecodeOpos();
    }

    private boolean resumeDevice166()
    {
        boolean ret = exitOpos();
        ret &= exitAltMode();
        return ret;
    }

    private boolean configureDevice168()
    {
        boolean bret = enterAltMode();
        if(!bret)
            Log.println("Warning: fail to enter ALT mode.");
        bret &= enterDecodeOpos();
        if(!bret)
        {
            Log.println("Warning: fail to enter ALT or OPOS mode.");
            return bret;
        }
        return bret;
    }

    private boolean resumeDevice168()
    {
        boolean ret = exitOpos();
        if(!ret)
            Log.println("Warning: fail to exit OPOS mode.");
        return ret;
    }

    public boolean enterDecodeOpos()
    {
        return sendInnCmd(cmdDecodeOpos, 1000);
    }

    public boolean enterRawOpos()
    {
        return sendInnCmd(cmdRawOpos, 1000);
    }

    public boolean exitOpos()
    {
        return sendInnCmd(cmdExitOpos, 1000);
    }

    public boolean disableInt()
    {
        return sendInnCmd(cmdDisableInt, 1000);
    }

    private boolean enterAltMode()
    {
        return sendInnCmd(cmdAltMode, 1000);
    }

    private boolean exitAltMode()
    {
        return sendInnCmd(cmdCtlMode, 1000);
    }

    private boolean enterCtlMode()
    {
        return exitAltMode();
    }
    
    /**
     * Sends the combined ALT mode and engineering setting command.
     */
    private boolean enterAltAndEng()
    {
        return sendInnCmd(cmdAltEng, 1500);
    }

    /**
     * Return True if recived a ACK or alert char
     */
    private boolean sendInnCmd(byte cmd[], int timeout)
    {
        // Returns false without touching the device when there is no open connector or no frame.
        if(connector == null || !connector.isOpened() || cmd == null)
        {
            Log.println(">> bad condtion");
            return false;
        }
        int ret;
        // Issued before every command write.
        connector.interrupt(JConnector.RD);
        ret = connector.write(cmd, timeout);
        if(ret <= 0)
        {
            Log.println(">> fail to write command out");
            return false;
        }
        byte rec[] = new byte[256];
        // Reads with the same timeout as the write, into a 256-byte buffer.
        ret = connector.read(rec, timeout);
        // The fixed 300 ms pause after each read spaces consecutive commands apart, and it applies
        // even when nothing was received.
        Sleep.For((int)TIME_2_CMDS);
        Log.println("SendInnCmd() " + ret + " bytes received.");
        if(ret <= 0)
            return false;
        // Only the first reply byte decides success, and ACK, PS2 ACK or warning all count.
        return rec[0] == CMD_ACK || rec[0] == CMD_PS2ACK || rec[0] == CMD_WARNING;
    }
    static int count = 0;

    public boolean getSettings()
    {
        if(connector == null || !connector.isOpened())
            return false;
        int cntRec = connector.write(cmdGetSettings, 2000);
        if(cntRec <= 0)
            return false;
        byte bufTemp[] = new byte[1024];
        // On success bufSettings is replaced with exactly the bytes received; on failure it keeps
        // its earlier contents.
        cntRec = connector.read(bufTemp, 1000);
        if(cntRec > 0)
        {
            bufSettings = new byte[cntRec];
            for(int i = 0; i < cntRec; i++)
                bufSettings[i] = bufTemp[i];

            return true;
        } else
        {
            return false;
        }
    }

    public boolean getFmVer()
    {
        byte rec[] = new byte[256];
        int cntRec = 0;
        if(connector == null || !connector.isOpened())
            return false;
        cntRec = connector.write(cmdFmVer, 1000);
        if(cntRec <= 0)
            return false;
        // Gives the device 100 ms to answer before reading.
        Sleep.For(100);
        cntRec = connector.read(rec, 1000);
        Log.println("rec counter: " + cntRec);
        // Replies of three bytes or fewer are rejected before the string is cut.
        if(cntRec <= 3)
        {
            Log.println(">> Fail to find version number");
            return false;
        }
        // start counts how many of the first two bytes fall outside the printable range and skips
        // that many from the front, and the last two bytes are always dropped. For 10 received
        // bytes with one non-printable lead byte, start is 1 and bytes 1 to 7 form the string.
        int start = 0;
        if(!isChar(rec[0]))
            start++;
        if(!isChar(rec[1]))
            start++;
        fmVerString = new String(rec, start, cntRec - (start + 2));
        Log.println("Firmware Version:" + fmVerString);
        // Takes the first digits-dot-digits run; a string containing "V1.68" yields 1.68.
        Pattern patVer = Pattern.compile("[0-9]+\\.[0-9]+");
        Matcher mtVer = patVer.matcher(fmVerString);
        if(mtVer.find())
        {
            fmVersion = Double.parseDouble(fmVerString.substring(mtVer.start(), mtVer.end()));
            Log.println("Firmware version: " + fmVersion);
            return true;
        } else
        {
            Log.println(">> Fail to find version number");
            return false;
        }

    }

    /**
     * Printable test on a signed byte, so raw values above 127 read as negative and fail.
     */
    boolean isChar(byte b)
    {
        return b >= 32 && b <= 127;
    }

    /**
     * These frames are sent verbatim by sendInnCmd; nothing checks or rebuilds them at run time.
     */
    byte cmdDecodeOpos[] = {
        2, 77, 1, 49, 3, 124
    };
    byte cmdRawOpos[] = {
        2, 77, 1, 50, 3, 127
    };
    byte cmdExitOpos[] = {
        2, 77, 1, 48, 3, 125
    };
    byte cmdDisableInt[] = {
        2, 83, 122, 1, 49, 3, 24
    };
    byte cmdAltMode[] = {
        2, 83, 25, 1, 57, 3, 115
    };
    byte cmdCtlMode[] = {
        2, 83, 25, 1, 49, 3, 123
    };
    
    /** Combined ALT mode and engineering setting command */
    byte cmdAltEng[] = {
    		2, 83, 25, 1, 57, 36, 1, 48, 3, 102
    };
    
    /**
     * First reply bytes that sendInnCmd accepts as success.
     */
    private static byte CMD_ACK = 6;
    private static byte CMD_PS2ACK = -6;
    private static byte CMD_WARNING = 23;
    private byte cmdGetSettings[] = {
        2, 82, 31, 3, 76
    };
    private byte bufSettings[];
    byte cmdFmVer[] = {
        2, 82, 34, 3, 113
    };
    /**
     * Stays 0.0 until getFmVer parses a version; configureDevice and resumeDevice branch on it.
     */
    public double fmVersion;
    public String fmVerString;
    private JConnector connector;
    /**
     * Milliseconds sendInnCmd waits after each reply.
     */
    private static long TIME_2_CMDS = 300L;
}
