/*
 * Holds one mutable boolean, set at construction and changeable later through set.
 */
package com.evlalio;

class ClaimObject
{
	public  ClaimObject(boolean iv) {value =iv;}
	public void 	set(boolean v) { value = v;}	
	public boolean booleanValue(){return value; }
	private boolean value;	
}
