/*
 * Splits credit-card track 2 into account, expiration date, service code and discretionary data by
 * running one Parsor over six pieces in order. Callbacks copy each piece into a public field as it
 * is read. Separator pieces arrive with the separator included, and the callbacks remove it.
 */
package com.evlalio.parse;

public class CcTrack2Parse{
    // data
    public byte[] account;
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
    /**
     * Account runs up to the first 0x3d byte; expiration date and service code then follow by
     * fixed length, 4 and 3 bytes.
     */
    private Piece acc = new Piece(Piece.SEP, (byte)(0x3d), new PieceFound() {
        public void pieceFound(byte[] data) {
						if(data==null||data.length==0)return;
            account=new byte[data.length-1];
            for(int i=0;i<account.length;i++)
            account[i]=data[i];
        }
    });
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
     * Ends at 0x3f; the LRC piece after it needs at least one more byte.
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
        ss,acc,ed,sc,dd,lrc};
    /**
     * A parsor to parse this track 2
     */
    private Parsor parsor = new Parsor(new Parsed() {
        public void parsed(Piece[] fields) {
            // do nothing
        }
    });

    /**
     * This is main methord which parse the track2 of credit card
     */
    public boolean parse(byte[] data) {
        try {
            // The start offset is always 0 and the returned end offset is not kept.
            this.parsor.parse(data,0,this.fields);
        } catch (ParsorException ex) {
            System.err.println(ex);
            return false;

        }
        return true;
    }

    public static void main(String[] argv) {
        CcTrack2Parse tp = new CcTrack2Parse();
        byte[] trackData=
        {0x3b,0x35,0x32,0x38,0x36,0x33,0x30,0x36,0x36,0x38,
        0x32,0x31,0x35,0x30,0x30,0x31,0x31,0x3d,0x39,0x39,
        0x30,0x31,0x31,0x30,0x31,0x30,0x30,0x30,0x30,0x30,
        0x30,0x31,0x31,0x34,0x38,0x33,0x33,0x3f,0x30};

        // In the sample, 0x3d is at index 17 and 0x3f at index 37, with one more byte for the LRC
        // piece, so parse succeeds.
        if (tp.parse(trackData)) {
            System.out.println("accournt:" + new String(tp.account));
            System.out.println("expiration date:" +
                                       new String(tp.expirationDate));
            System.out.println("discretion data:"+new String(tp.discretionaryData));
        } else {
            System.out.println("parse faile???");
        }

    }
}
