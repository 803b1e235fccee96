/*
 * Describes one field to extract: a fixed byte count (LEN) or a run ending at a separator byte
 * (SEP). A type that does not match the constructor yields ERR, which Parsor rejects with code -4.
 * Parsor writes the extracted bytes into data, and for SEP pieces also the length.
 */
package com.evlalio.parse;

public class Piece{
	/**
	 * to define a piece, where len is the read count if this piece is metered
	 * by data LEN, which is zero, means read until finding separator if Sep
	 */
	public Piece(int t,int len,PieceFound pf){
		if(t==LEN){type=LEN;this.len=len;}
		else type=ERR;
		this.pf=pf;
	}
	public Piece(int t,byte sep,PieceFound pf){
		if(t==SEP){type=SEP;separator=sep;}
		else type=ERR;
		this.pf=pf;
	}
	public byte[] data;
	public int type;
	/**
	 * For LEN pieces this may be changed after construction but before parsing, as Card does for
	 * track data.
	 */
	public int len;
	public byte separator;
	public PieceFound pf;
	public static final int ERR=-1;
	public static final int LEN=0;
	public static final int SEP=1;
	/**
	 * Also prints the data bytes to standard error.
	 */
	public String toString(){
		if(data!=null)
		for(int i=0;i<data.length;i++){
			System.err.print(" "+data[i]);
		}
		return new StringBuffer("com.itech.parse.Piece: ").append("type=")
		                                                  .append(type==LEN?"LEN":type==SEP?"SEP":"ERR")
		                                                  .append(",")
		                                                  .append("separator=")
		                                                  .append(Byte.toString(separator))
		                                                  .append(",")
		                                                  .append("length=")
		                                                  .append(Integer.toString(len))
		                                                  .toString();
	}
}
