/*
 * Decodes a reader's raw swipe buffer into up to four Track objects. parseTrack first reads a
 * two-byte card head into cardInfo1 and cardInfo2. It then builds a fresh six-piece layout with
 * prepareTrack and hands it to a new Parsor, repeating from the offset the previous parse returned
 * until the buffer is used up. During parsing, piece callbacks fill in the track data length.
 * TrackParsed then checks the id, error byte, LRC and separator before storing the Track, with the
 * head bits deciding isExist and isDecoded.
 */
package com.evlalio.Card;

import com.evlalio.Log;
import com.evlalio.parse.Parsed;
import com.evlalio.parse.Parsor;
import com.evlalio.parse.ParsorException;
import com.evlalio.parse.Piece;
import com.evlalio.parse.PieceFound;

public class Card{
    // which card
    public int type;

		/**
		 * Slot i holds the track whose id is i+1; a slot stays null for a track that was not read
		 * or failed a check.
		 */
		public Track tracks[]=new Track[MAX_TRACK];

    private byte cardInfo1;
    private byte cardInfo2;

    // card head: two info bytes telling which tracks exist and are decoded
    private Piece cardHead[]={new Piece(Piece.LEN,2,new PieceFound(){
        public void pieceFound(byte[] d){
            if(d==null || d.length!=2){
                cardInfo1=cardInfo2=0;
                return;
            }
            cardInfo1=d[0];
            cardInfo2=d[1];
        }
    })};

    /**
     * Current per-track layout; LenPieceFound reads it while parsing, so it must be set before
     * each track parse starts.
     */
    Piece track[];

    class NullPieceFound implements PieceFound{
        public void pieceFound(byte[] d){
            Card.this.show(d);
        }
    }
    class LenPieceFound implements PieceFound{
        public void pieceFound(byte[] d){
            Card.this.show(d);
            if(d==null || d.length!=2 || track[ITRACKDATA]==null)
            return;
            // Each ASCII digit is weighted by 16, so bytes 0x31 0x32 give 1*16+2 = 18. The
            // trackData piece comes after this one in the layout, so its length is set before it
            // is read.
            track[ITRACKDATA].len=(d[0]-0x30)*0x10+(d[1]-0x30);
            Log.println("track data len="+Integer.toString(track[ITRACKDATA].len));
        }
    }

		class CardHeadParsed implements Parsed{
			public void parsed(Piece ps[]){
				Log.println("Succes to get card head");
			}
		}

		class TrackParsed implements Parsed{
			public void parsed(Piece ps[]){
				Log.println("a success track parse");
				if(ps==null)return;
				if(ps[IID].data ==null||ps[IID].data.length==0)return;
				int id=ps[IID].data[0]-0x30;
				Log.println(">>> Debug: track ID = "+ id);
				if(id<1|| id>4)return;
				if(ps[IERR].data ==null||ps[IERR].data.length==0)return;
				TrackError tr=new TrackError();
				int iErr=ps[IERR].data[0];
				tr.startSentinel=((iErr>>0)&0x01)>0;
				tr.endSentinel=((iErr>>1)&0x01)>0;
				tr.parity=((iErr>>2)&0x01)>0;
				tr.lrc=((iErr>>3)&0x01)>0;
				tr.other=((iErr>>4)&0x01)>0;
				// XOR over the id, error, length, data and LRC bytes, leaving out the separator; a
				// matching LRC byte makes the total 0.
				int lrc=0;
				// calculate lrc
				for(int i=0;i < ps.length-1;i++){
					for(int j=0;j<ps[i].data.length;j++){
							lrc^=ps[i].data[j];
					}
				}
				if(ps[ISEP].data==null||ps[ISEP].data.length==0)return;
				if(ps[ISEP].data[0] !=Track.SEP)return;
				Track t=new Track();
				t.id=id;
				t.data=ps[ITRACKDATA].data;
				t.isLrcRight=(lrc==0);
				t.error=tr;
				// is this track exists?
				switch(id){
					case 1:
					// Head bits 0-2 of the first byte mark tracks 1-3 present and bits 3-5 mark
					// them decoded; track 4 uses bit 7 of the first byte and bit 0 of the second.
					t.isExist=(cardInfo1&0x01)>0;
					t.isDecoded=t.isExist?(cardInfo1&0x08)>0:false;
					break;
					case 2:
					t.isExist=(cardInfo1&0x02)>0;
					t.isDecoded=t.isExist?(cardInfo1&0x10)>0:false;
					break;
					case 3:
					t.isExist=(cardInfo1&0x04)>0;
					t.isDecoded=t.isExist?(cardInfo1&0x20)>0:false;
					break;
					case 4:
					t.isExist=(cardInfo1&0x80)>0;
					t.isDecoded=t.isExist?(cardInfo2&0x01)>0:false;
					break;
					default:
				}
				tracks[t.id-1]=t;
			}
		}

    public boolean parseTrack(byte[] msrData){

				// Clears results from any earlier call, so a skipped or rejected track reads as
				// null.
				for(int i=0;i<tracks.length;i++){
						tracks[i]=null;
				}

				Parsor chp;
				int nextPos=0;
				chp=new Parsor(new CardHeadParsed());
        try{
						nextPos=chp.parse(msrData,nextPos,cardHead);
        }
				catch(ParsorException ex){
             Log.print(ex);
             return false;
        }
				// Parsor.parse does not invoke its Parsed callback, so the caller does it after a
				// successful parse.
				chp.parsed.parsed(cardHead);

				// parse each track
				Parsor trackParsor;
				while(nextPos<msrData.length){
						trackParsor=new Parsor(new TrackParsed());
						track=prepareTrack();
						try{
								nextPos=trackParsor.parse(msrData,nextPos,this.track);
						}
						catch (ParsorException pe){
								Log.print(pe);
								return false;
						}
						trackParsor.parsed.parsed(this.track);
				}

				// True only means every piece fit in the buffer; individual tracks may still have
				// been rejected and left null.
				return true;
    }

    void show(byte[] d){
    }

    Piece[] prepareTrack(){
        Piece id=new Piece(Piece.LEN,1,new NullPieceFound());
        Piece err=new Piece(Piece.LEN,1,new NullPieceFound());
        Piece len=new Piece(Piece.LEN,2,new LenPieceFound());
        // Length 0 is a placeholder that LenPieceFound replaces before this piece is read.
        Piece trackData=new Piece(Piece.LEN,0,new NullPieceFound());
        Piece lrc=new Piece(Piece.LEN,1,new NullPieceFound());
        Piece sep=new Piece(Piece.LEN,1,new NullPieceFound());
        track=new Piece[]{id,err,len,trackData,lrc,sep};
        return track;
    }

    //which track data
    private static int IID=0;
    private static int IERR=1;
    private static int ILEN=2;
    private static int ITRACKDATA=3;
    private static int ILRC=4;
    private static int ISEP=5;


    private static final int MAX_TRACK=4;
}
