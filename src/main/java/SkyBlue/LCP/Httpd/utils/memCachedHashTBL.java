/*
 * Keeps a table size and an element size fixed at construction, and turns a string into a
 * non-negative hash. The sign bit of hashCode is cleared, so hashCode -1 gives 2147483647; no
 * modulo is applied here.
 */
package SkyBlue.LCP.Httpd.utils;

import java.io.Serializable;

// Hash table sizes and the string hash of memCached
public class memCachedHashTBL implements Serializable{
	protected int mod;
	private int elementSize;

	public memCachedHashTBL(int tableSize, int elementSize){
		this.mod = tableSize;
		this.elementSize = elementSize;
	}

	public int HashTBLSize(){
		return mod;
	}

	public int ElementSize(){
		return elementSize;
	}

	public long toHash(String key){
		return key.hashCode() & Integer.MAX_VALUE;
	}
}
