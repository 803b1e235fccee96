/*
 * Holds a numeric code and message: -100 for bad input and -1 to -4 for piece errors; toString
 * joins them.
 */
package com.evlalio.parse;

public class ParsorException extends Exception{
	public ParsorException(int code,String msg){
		this.code=code;
		this.msg=msg;
	}
	public String toString(){
		return new StringBuffer("Parse Code: ").append(code).append("\t").append(msg).toString();
	}

	private int code;
	private String msg;
}
