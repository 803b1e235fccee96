/*
 * Splits credit-card track 1 data into fields with one Parsor run over eight pieces in order:
 * start sentinel, format code, account, name, expiration date, service code, discretionary data
 * and LRC. Each callback copies its piece into a public field as soon as the piece is read, so
 * fields before a failure are filled even when parse returns false. Separator pieces arrive ending
 * with the separator byte, which the callbacks strip.
 */
package com.evlalio.parse;

public class CcTrack1Parse{
    // data
    public byte[] formatCode;
    public byte[] account;
    public byte[] name;
    public byte[] expirationDate;
    public byte[] serviceCode;
    public byte[] discretionaryData;


    /**
     * This field helper parse to get fields
     */
    private Piece ss = new Piece(Piece.LEN, 1, new PieceFound() {
        public void pieceFound(byte[] data) {
            // ignore start sentinel code
        }
    });
    private Piece fc = new Piece(Piece.LEN, 1, new PieceFound() {
        public void pieceFound(byte[] data) {
						if(data==null)return;
            formatCode=new byte[data.length];
            for(int i=0;i<data.length;i++)
            formatCode[i]=data[i];
        }
    });
    /**
     * Reads up to and including the first 0x5e byte, and the copy drops that last byte, so data
     * 0x31 0x32 0x5e leaves account as 0x31 0x32.
     */
    private Piece acc = new Piece(Piece.SEP, (byte)(0x5e), new PieceFound() {
        public void pieceFound(byte[] data) {
						// Separator data always includes the separator, so length is at least 1
						// and the length-1 copy never goes negative.
						if(data==null||data.length==0)return;
            account=new byte[data.length-1];
            for(int i=0;i<account.length;i++)
            account[i]=data[i];
        }
    });
    private Piece nm = new Piece(Piece.SEP, (byte)(0x5e), new PieceFound() {
        public void pieceFound(byte[] data) {
						if(data==null||data.length==0)return;
            name=new byte[data.length-1];
            for(int i=0;i<name.length;i++)
            name[i]=data[i];
        }
    });
    /**
     * Takes exactly four bytes right after the name's separator.
     */
    private Piece ed = new Piece(Piece.LEN, 4, new PieceFound() {
        public void pieceFound(byte[] data) {
						if(data==null)return;
            expirationDate=new byte[data.length];
            for(int i=0;i<data.length;i++)
            expirationDate[i]=data[i];
        }
    });
    private Piece sc = new Piece(Piece.LEN, 3, new PieceFound() {
        public void pieceFound(byte[] data) {
						if(data==null)return;
            serviceCode=new byte[data.length];
            for(int i=0;i<data.length;i++)
            serviceCode[i]=data[i];
        }
    });
    /**
     * Ends at byte 0x3f; the LRC piece after it needs at least one more byte.
     */
    private Piece dd = new Piece(Piece.SEP, (byte)(0x3f), new PieceFound() {
        public void pieceFound(byte[] data) {
						if(data==null||data.length==0)return;
            discretionaryData=new byte[data.length-1];
            for(int i=0;i<discretionaryData.length;i++)
            discretionaryData[i]=data[i];
        }
    });
    private Piece lrc = new Piece(Piece.LEN, 1, new PieceFound() {
        public void pieceFound(byte[] data) {
            // ignore lrc
        }
    });

    /**
     * This fields array carry out the parse
     */
    private Piece[] fields = {
        ss,fc,acc,nm,ed,sc,dd,lrc};
    /**
     * A parsor to parse this track 1
     */
    private Parsor parsor = new Parsor(new Parsed() {
        public void parsed(Piece[] fields) {
            // do nothing
        }
    });

    /**
     * This is main methord which parse the track1 of credit card
     */
    public boolean parse(byte[] data) {
        try {
            // Throws when the input is null or empty or a piece runs past the end. The returned
            // end offset is ignored, so trailing bytes after the LRC are accepted; fields reached
            // on an earlier call are overwritten.
            this.parsor.parse(data,0,this.fields);
        } catch (ParsorException ex) {
            System.err.println(ex);
            return false;

        }
        return true;
    }

    public static void main(String[] argv) {
        CcTrack1Parse tp = new CcTrack1Parse();
        byte[] trackData =
            {
            0x25, 0x42, 0x35, 0x32, 0x38, 0x36, 0x33, 0x30, 0x36,
            0x36, 0x38, 0x32, 0x31, 0x35, 0x30, 0x30, 0x31, 0x31,
            0x5e, 0x4b, 0x49, 0x4e, 0x47, 0x2f, 0x56, 0x49, 0x43,
            0x54, 0x4f, 0x52, 0x49, 0x41, 0x20, 0x45, 0x20, 0x20,
            0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
            0x5e, 0x39, 0x39, 0x30, 0x31, 0x31, 0x30, 0x31, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x31, 0x34, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x38, 0x33, 0x33, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x3f, 0x3d
        };
        // In the sample, the account ends at the first 0x5e at index 18, the name at the next one
        // at index 45, and the 0x3f at index 77 is followed by one LRC byte, so every printed
        // field is set.
        if (tp.parse(trackData)) {
            System.out.println("name:" + new String(tp.name));
            System.out.println("accournt:" + new String(tp.account));
            System.out.println("expiration date:" +
                                       new String(tp.expirationDate));
            System.out.println("Discretionary data:" +
                                       new String(tp.discretionaryData));
            System.out.println("format code:" + new String(tp.formatCode));

        } else {
            System.out.println("parse faile???");
        }

    }
}
