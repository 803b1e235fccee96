/*
 * Reads a byte array as a sequence of Pieces, each either a fixed length or a run ending at a
 * separator byte. parse keeps the array and a running offset in fields and fills each piece's data
 * in order. It fires each piece's PieceFound callback and returns the offset just past the last
 * piece, so callers can continue from there.
 */
package com.evlalio.parse;

import com.evlalio.Log;

public class Parsor{
	public Parsor(Parsed psd){
		parsed=psd;
	}

	/**
	 *
	 * @param ps pieces to parse
	 */
	public int parse(byte[] rows,int start,Piece[] ps) throws ParsorException{
		// Null or empty input or piece list throws code -100 before any state changes.
		if(rows==null||ps==null||rows.length==0||ps.length==0){
			throw new ParsorException(-100,"null pointer or zero length");
		}
		// to prepare
		this.rows=rows;current=start;
		try{
			for(int i=0;i<ps.length;i++){
				getPiece(ps[i]);//parse one piece
				ps[i].pf.pieceFound(ps[i].data);//found one
			}
		}
		catch (ParsorException ex){
			throw ex;
		}
		return current;
	}

	protected int getPiece(Piece p)throws ParsorException {
		if(p==null)Log.println("bad ");
		switch(p.type){
			case Piece.LEN:
			if(p.len<0)throw new ParsorException(-1,"LEN Piece, negtive length");
			if(current+p.len >rows.length)
			throw new ParsorException(-2,"LEN Piece, piece is too long:"+current+"+"+p.len +">"+rows.length);
			p.data=new byte[p.len];
			for(int i=0;i<p.len;i++)
			p.data[i]=rows[current++];
			return p.len;

			case Piece.SEP:
			for(cursor=current;cursor<rows.length;)
			if(rows[cursor++]==p.separator)break;
			if(cursor==current||rows[cursor-1]!=p.separator){
				throw new ParsorException(-3,"separator Piece, missing piece separator");
			}
			// The length counts the separator, so data ends with it; a separator two bytes past
			// current gives len 3.
			p.len=cursor-current;
			p.data=new byte[p.len];

			for(int i=0;i<p.len;i++)
			p.data[i]=rows[current++];

			return p.len;
			default:
			throw new ParsorException(-4,"type piece:"+p);
		}

	}

	public Parsed parsed;

	protected byte[] rows;
	protected int current;
	protected int cursor;
	protected int pn;
}
