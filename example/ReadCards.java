/*
 * The host's part, in short: opens the reader through the JavaPOS control jpos.MSR with the
 * configuration in example/jpos.xml, prints each card it reads and each error, and releases and
 * closes it when standard input ends.
 */
import jpos.JposException;
import jpos.MSR;

public class ReadCards
{
    /**
     * Main only waits on standard input, so the listeners below carry all card output.
     */
    public static void main(String[] args) throws Exception
    {
        MSR msr = new MSR();
        msr.open("MSR");
        msr.claim(1000);
        // The listener reads the properties the service set for the card just delivered.
        msr.addDataListener(e -> {
            try
            {
                System.out.println("Track1Data: " + new String(msr.getTrack1Data()));
                System.out.println("Track2Data: " + new String(msr.getTrack2Data()));
                System.out.println("Track3Data: " + new String(msr.getTrack3Data()));
                System.out.println("AccountNumber: " + msr.getAccountNumber());
                System.out.println("ExpirationDate: " + msr.getExpirationDate());
                System.out.println("ServiceCode: " + msr.getServiceCode());
                System.out.println("FirstName: " + msr.getFirstName());
                System.out.println("MiddleInitial: " + msr.getMiddleInitial());
                System.out.println("Surname: " + msr.getSurname());
                System.out.println("Suffix: " + msr.getSuffix());
                System.out.println("Title: " + msr.getTitle());
                // A delivered DataEvent leaves DataEventEnabled false, so it is set again here or
                // no later swipe would be reported.
                msr.setDataEventEnabled(true);
            }
            catch(JposException ex)
            {
                System.out.println(ex);
            }
        });
        msr.addErrorListener(e -> {
            System.out.println("Error: code " + e.getErrorCode()
                + ", extended " + e.getErrorCodeExtended() + ", locus " + e.getErrorLocus());
            try
            {
                // Input is re-armed after an error as well, so reading goes on past a bad swipe.
                msr.setDataEventEnabled(true);
            }
            catch(JposException ex)
            {
                System.out.println(ex);
            }
        });
        // The device is enabled first so it takes input; DataEventEnabled then lets that input
        // reach the listeners.
        msr.setDeviceEnabled(true);
        msr.setDataEventEnabled(true);
        // Each byte read is discarded; the loop ends only when read returns -1 at end of input, so
        // the reader stays claimed until then.
        while(System.in.read() >= 0)
            ;
        msr.release();
        msr.close();
    }
}
