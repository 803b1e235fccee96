/*
 * Integration tests start one msr-reader process per firmware string and write a JavaPOS XML
 * config. The config maps each firmware name, plus two broken entries, to the service factory, and
 * the tests drive a real jpos.MSR control against it. A test opens and enables a device through
 * claim() and simulates a swipe by writing a line to a reader's standard input. It then waits up
 * to five seconds for the resulting event on the shared queue. The answer field chooses the
 * response to per-track input-data errors before a swipe, and @After closes the control so each
 * test starts from a closed MSR.
 */
package com.evlalio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
import jpos.MSRConst;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import com.evlalio.jpos.IDTJposServiceInstanceFactory;

/**
 * Runs the jobs as a POS application does: the jpos.MSR control and the config loader open
 * MinimagService, which talks through the JNI connector to target/native/msr-reader.
 */
public class MsrJobsTest implements JposConst, MSRConst
{
    static final String TRACK1 = "%B5286306682150011^KING/VICTORIA E            ^9901101000001140000008330000?";
    static final String TRACK2 = ";5286306682150011=99011010000011483300?";
    /**
     * Tracks are joined by '|' terminators, one line per swipe.
     */
    static final String GOOD = TRACK1 + "|" + TRACK2 + "|";
    /**
     * The first track of BAD has no closing '?', which the per-track test expects to report as
     * JPOS_EMSR_END; the second is well formed.
     */
    static final String BAD = "%B4111111111111111^DOE/JOHN Q.MR^2912101000|;4111111111111111=29121010000?|";
    /**
     * Each firmware gets its own reader; the tests expect V1.65 to fail claim and only V1.69 to
     * accept setDecodeData(false).
     */
    static final String[] FIRMWARE = {"V1.68", "V1.3", "V1.66", "V1.65", "V1.69"};
    /**
     * Maps firmware to the reader's standard input; the PrintStream autoflushes, so each println
     * reaches the process at once.
     */
    static final Map<String, PrintStream> readers = new HashMap<>();

    MSR msr = new MSR();
    BlockingQueue<JposEvent> events = new LinkedBlockingQueue<>();
    /**
     * The response set on input-data errors; it starts as JPOS_ER_CLEAR.
     */
    int answer = JPOS_ER_CLEAR;

    @BeforeClass
    public static void startReaders() throws Exception
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE JposEntries PUBLIC \"-//JavaPOS//DTD//EN\" \"jpos/res/jcl.dtd\">\n<JposEntries>\n");
        for(String fw : FIRMWARE)
        {
            Path link = Path.of("target/msr-" + fw);
            // The stale path is removed so the wait loop below only sees the one the new reader
            // makes.
            Files.deleteIfExists(link);
            Process p = new ProcessBuilder("target/native/msr-reader", link.toString(), fw)
                .redirectOutput(new File(link + ".log")).redirectErrorStream(true).start();
            readers.put(fw, new PrintStream(p.getOutputStream(), true));
            // Polls at most 100 times 50 ms, about five seconds, for the reader's path to appear.
            for(int i = 0; i < 100 && !Files.exists(link); i++)
                Thread.sleep(50);
            xml.append(entry(fw, "connector", link.toString()));
        }
        // NOCONN has no connector property and NODEV names a path that does not exist; openErrors
        // expects E_FAILURE and E_NOHARDWARE from them.
        xml.append(entry("NOCONN", "other", "x")).append(entry("NODEV", "connector", "target/no-such-device"));
        Files.writeString(Path.of("target/test-jpos.xml"), xml.append("</JposEntries>\n"));
    }

    /**
     * All entries share the factory, service class and category; only the logical name and one
     * property differ.
     */
    static String entry(String name, String prop, String value)
    {
        return "<JposEntry logicalName=\"" + name + "\"><creation factoryClass=\""
            + IDTJposServiceInstanceFactory.class.getName() + "\" serviceClass=\"" + MinimagService.class.getName()
            + "\"/><vendor name=\"evlalio\"/><jpos category=\"MSR\" version=\"1.9\"/>"
            + "<product name=\"MSR\" description=\"test\"/><prop name=\"" + prop + "\" value=\"" + value
            + "\"/></JposEntry>\n";
    }

    @AfterClass
    public static void stopReaders()
    {
        // Closes each reader's standard input.
        readers.values().forEach(PrintStream::close);
    }

    @After
    public void closeControl() throws Exception
    {
        // Tests that close the control themselves leave it CLOSED, and closing again would throw.
        if(msr.getState() != JPOS_S_CLOSED)
            msr.close();
    }

    void claim(String fw) throws Exception
    {
        // Listeners are added before open and feed every event into the queue that swipe and next
        // read.
        msr.addDataListener(events::add);
        msr.addErrorListener(e -> {
            // Only input-data errors get the chosen answer; other errors keep the control's
            // default response.
            if(e.getErrorLocus() == JPOS_EL_INPUT_DATA)
                e.setErrorResponse(answer);
            events.add(e);
        });
        msr.open(fw);
        msr.claim(1000);
        msr.setDeviceEnabled(true);
        msr.setDataEventEnabled(true);
    }

    JposEvent swipe(String line) throws Exception
    {
        // Swipes always go to the V1.68 reader, so every test that swipes claims V1.68.
        readers.get("V1.68").println(line);
        return next();
    }

    JposEvent next() throws Exception
    {
        // Returns null after five seconds without an event, which the freeze and no-more-events
        // checks rely on.
        return events.poll(5, TimeUnit.SECONDS);
    }

    static void assertError(ErrorEvent e, int code, int locus)
    {
        assertEquals(code, e.getErrorCode());
        assertEquals(locus, e.getErrorLocus());
    }

    static void assertFails(int code, ThrowingRunnable r)
    {
        assertEquals(code, assertThrows(JposException.class, r).getErrorCode());
    }

    @Test
    public void swipeDeliversTracksAndFields() throws Exception
    {
        claim("V1.68");
        DataEvent e = (DataEvent)swipe(GOOD);
        String t1 = TRACK1.substring(1, TRACK1.length() - 1), t2 = TRACK2.substring(1, TRACK2.length() - 1);
        // Status packs the track 1 length into the low byte and the track 2 length into the next;
        // sentinels are stripped, so track 2 has 37 bytes and adds 37 << 8 = 9472.
        assertEquals(t1.length() + (t2.length() << 8), e.getStatus());
        assertEquals(t1, new String(msr.getTrack1Data()));
        assertEquals(t2, new String(msr.getTrack2Data()));
        assertEquals("5286306682150011", msr.getAccountNumber());
        assertEquals("9901", msr.getExpirationDate());
        assertEquals("101", msr.getServiceCode());
        assertEquals("VICTORIA", msr.getFirstName());
        assertEquals("E", msr.getMiddleInitial());
        assertEquals("KING", msr.getSurname());
        // Delivering the event turned DataEventEnabled off.
        assertFalse(msr.getDataEventEnabled());
    }

    @Test
    public void transmitSentinelsOnTrackTwo() throws Exception
    {
        claim("V1.68");
        // With sentinels kept, track 2 keeps its ';' and '?', and reading only track 2 leaves
        // track 1 empty.
        msr.setTransmitSentinels(true);
        msr.setTracksToRead(MSR_TR_2);
        assertTrue(swipe(GOOD) instanceof DataEvent);
        assertEquals(0, msr.getTrack1Data().length);
        assertEquals(TRACK2, new String(msr.getTrack2Data()));
    }

    @Test
    public void freezeEventsHoldsAndClearInputDrops() throws Exception
    {
        claim("V1.68");
        msr.setFreezeEvents(true);
        // While frozen, no event arrives within five seconds but the data is queued; clearInput
        // drops it, so unfreezing delivers nothing.
        assertNull(swipe(GOOD));
        assertEquals(1, msr.getDataCount());
        msr.clearInput();
        assertEquals(0, msr.getDataCount());
        msr.setFreezeEvents(false);
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void autoDisable() throws Exception
    {
        claim("V1.68");
        assertTrue(swipe(GOOD) instanceof DataEvent);
        // Without AutoDisable the device stays enabled after a data event; once it is set, the
        // next event disables it.
        assertTrue(msr.getDeviceEnabled());
        msr.setDataEventEnabled(true);
        assertTrue(swipe(GOOD) instanceof DataEvent);
        msr.setAutoDisable(true);
        msr.setDataEventEnabled(true);
        assertTrue(swipe(GOOD) instanceof DataEvent);
        assertFalse(msr.getDeviceEnabled());
    }

    @Test
    public void badSwipeReportedPerCard() throws Exception
    {
        claim("V1.68");
        assertError((ErrorEvent)swipe(BAD), JPOS_E_FAILURE, JPOS_EL_INPUT);
        // Per-card reporting gives a single INPUT-locus error for the whole swipe and no data
        // event.
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void badSwipeReportedPerTrack() throws Exception
    {
        claim("V1.68");
        msr.setErrorReportingType(MSR_ERT_TRACK);
        // CONTINUEINPUT on the track error lets the good track through as a data event, followed
        // by an INPUT-locus error.
        answer = JPOS_ER_CONTINUEINPUT;
        ErrorEvent e = (ErrorEvent)swipe(BAD);
        assertEquals(JPOS_EL_INPUT_DATA, e.getErrorLocus());
        assertEquals(JPOS_E_FAILURE, e.getErrorCode());
        assertEquals(JPOS_EMSR_END, e.getErrorCodeExtended());
        assertTrue(next() instanceof DataEvent);
        assertEquals("4111111111111111", msr.getAccountNumber());
        assertError((ErrorEvent)next(), JPOS_E_FAILURE, JPOS_EL_INPUT);

        // CLEAR on the input-data error drops the rest of the swipe, so nothing follows it.
        answer = JPOS_ER_CLEAR;
        msr.setDataEventEnabled(true);
        assertEquals(JPOS_EL_INPUT_DATA, ((ErrorEvent)swipe(BAD)).getErrorLocus());
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void claimForEachFirmware() throws Exception
    {
        // Each of these claims and reports its firmware string as the physical device description;
        // V1.65 opens but fails at claim.
        for(String fw : new String[] {"V1.3", "V1.66", "V1.68"})
        {
            msr.open(fw);
            msr.claim(1000);
            assertEquals(fw, msr.getPhysicalDeviceDescription());
            msr.close();
        }
        msr.open("V1.65");
        assertFails(JPOS_E_FAILURE, () -> msr.claim(1000));
    }

    @Test
    public void decodeDataNeedsFirmware169() throws Exception
    {
        claim("V1.69");
        msr.setDecodeData(false);
        assertFalse(msr.getParseDecodeData());
        msr.close();
        claim("V1.68");
        assertFails(JPOS_E_ILLEGAL, () -> msr.setDecodeData(false));
    }

    @Test
    public void openErrors() throws Exception
    {
        assertFails(JPOS_E_FAILURE, () -> msr.open("NOCONN"));
        assertFails(JPOS_E_NOHARDWARE, () -> msr.open("NODEV"));
        // The factory, called directly with an unknown name and an empty entry, reports
        // E_NOSERVICE.
        assertFails(JPOS_E_NOSERVICE, () -> new IDTJposServiceInstanceFactory().createInstance("X", new SimpleEntry()));
    }

    @Test
    public void unplugAndPlug() throws Exception
    {
        claim("V1.68");
        // The reader's unplug and plug commands move the state to ERROR and back to IDLE, and the
        // device stays enabled.
        readers.get("V1.68").println("unplug");
        waitState(JPOS_S_ERROR);
        readers.get("V1.68").println("plug");
        waitState(JPOS_S_IDLE);
        assertTrue(swipe(GOOD) instanceof DataEvent);
        assertTrue(msr.getDeviceEnabled());
    }

    void waitState(int state) throws Exception
    {
        // Polls at most 100 times 50 ms, then asserts so a timeout fails with the last state seen.
        for(int i = 0; i < 100 && msr.getState() != state; i++)
            Thread.sleep(50);
        assertEquals(state, msr.getState());
    }

    @Test
    public void claimReleaseCloseAndCheckHealth() throws Exception
    {
        claim("V1.68");
        msr.checkHealth(JPOS_CH_INTERNAL);
        assertEquals("Simple check health successful.", msr.getCheckHealthText());
        // A second claim with timeout 0 while this control holds the device is expected to fail
        // with E_TIMEOUT.
        assertFails(JPOS_E_TIMEOUT, () -> msr.claim(0));
        msr.release();
        msr.close();
        assertEquals(JPOS_S_CLOSED, msr.getState());
    }

    @Test
    public void propertyRules() throws Exception
    {
        claim("V1.68");
        // TracksToRead must lie in 1..15, ErrorReportingType 3 is refused, and PowerNotify cannot
        // be enabled.
        assertFails(JPOS_E_ILLEGAL, () -> msr.setTracksToRead(0));
        assertFails(JPOS_E_ILLEGAL, () -> msr.setTracksToRead(16));
        assertFails(JPOS_E_ILLEGAL, () -> msr.setErrorReportingType(3));
        assertFails(JPOS_E_ILLEGAL, () -> msr.setPowerNotify(JPOS_PN_ENABLED));
    }
}
