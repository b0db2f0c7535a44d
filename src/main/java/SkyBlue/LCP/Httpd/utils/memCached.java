/*
 * A hash table for cached objects built on memCachedHashTBL, whose mod, toHash, HashTBLSize and
 * ElementSize supply the sizes and the hash. The constructor passes 31 and 21 to the superclass
 * and sets the "buckets" layout, where each slot holds a growable list and colliding keys share
 * it. The other layout, a fixed array per slot indexed by a second modulus, is built only when
 * CollisionType has another value. A key becomes a slot through abs(hash % size). String lookups
 * in bucket mode cast each entry to FileDat and match on its path.
 */
package SkyBlue.LCP.Httpd.utils;

import java.io.Serializable;
import java.util.Vector;

public class memCached extends memCachedHashTBL implements Serializable{
	private boolean isLock = false;
	private Object [] hashTable;
	private String CollisionType = "buckets";
	
	/**
	 * Fixed-size slot array; addElement overwrites by index, so two keys landing on the same index
	 * replace each other.
	 */
	class HashElements implements Serializable{
		public Object [] hashElements ;
		public HashElements(int elementSize){
			hashElements = new Object[elementSize];
		}
		public Object[] getElements(){
			return hashElements;
		}
		public Object getElement(int index){
			return hashElements[index];
		}
		public void addElement(Object obj,int index){
			hashElements[index] = obj;
		}
	}
	
	/**
	 * Entries are appended in order and duplicates are kept, so adding the same path twice stores
	 * two entries and getElement(String) returns the first.
	 */
	class Buckets implements Serializable{
		public Vector<Object> Buckets = new Vector<Object>();
		
		public Buckets(){}
		
		public Vector<Object> getElements(){
			return Buckets;
		}
		
		public void addElement(Object o){
			Buckets.addElement(o);
		}
	}
	
	public memCached(){
		super(31,21);
		CollisionType = "buckets";
		init();
	}
	
	private void init(){
		isLock = true;
		if(CollisionType.equalsIgnoreCase("buckets")){
			// One bucket per value of mod, so every abs(x % mod) result is a valid index.
			hashTable = new Object[mod];
			for(int i=0;i < mod;i++){
				
				hashTable[i] = new Buckets();
			}
		}else{
			hashTable = new Object[HashTBLSize()];
			for(int i=0;i < HashTBLSize();i++){
				hashTable[i] = new HashElements(ElementSize());
			}
		}
		isLock = false;
	}

	public void Lock(){
		isLock = true;
	}
	
	public void UnLock(){
		isLock = false;
	}
	
	public synchronized Object[] getElements(int keyValue) {
		Lock();
		Object[] tmp;
		if(CollisionType.equalsIgnoreCase("buckets")){
			
			// abs is applied after %, because % of a negative int is negative; -40 % 31 is -9, so
			// with a mod of 31 that key goes to slot 9.
			long hs = Math.abs(keyValue%mod);
			
			// Vector.toArray returns a new array, so callers cannot change the bucket through the
			// result.
			tmp = ((Buckets)hashTable[(int)hs]).getElements().toArray();
			 
		}else{
			long hs = Math.abs(keyValue%HashTBLSize());
			
			// In array mode the slot's own array is returned, not a copy.
			tmp = ((HashElements)hashTable[(int)(hs)]).getElements();
		}
		UnLock();
		return tmp;
	}
	
	public synchronized Object getElement(long keyValue) {
		Lock();
		Object val = null;
		// Only array mode is handled; in bucket mode this always returns null.
		if(!CollisionType.equalsIgnoreCase("buckets")){
			long hs = Math.abs(keyValue%HashTBLSize());
			long tmp = Math.abs(keyValue%ElementSize());
			
			val = ((HashElements)hashTable[(int)(hs)]).getElement((int)tmp);
		}
		UnLock();
		return val;
	}
	
	
	public synchronized Object getElement(String keyValue) {
		Lock();
		Object val = null;
		if(CollisionType.equalsIgnoreCase("buckets")){
			// Same slot formula as addElement(String), so a value added under a path is found in
			// the same bucket.
			long hs = Math.abs(toHash(keyValue)%mod);
			Object[] tmpO = ((Buckets)hashTable[(int)(hs)]).getElements().toArray();
			FileDat tmpVal = null;
			for(int i=0;i < tmpO.length;i++){
				// Every bucket entry is cast to FileDat; any other stored type throws
				// ClassCastException here.
				tmpVal = ((FileDat)tmpO[i]);
				
				// The path given to the FileDat constructor must equal the key, ignoring case, for
				// the entry to be found.
				if(tmpVal != null&&tmpVal.value().equalsIgnoreCase(keyValue)){
					
					val = tmpO[i];
					break;
				}
				
			}
			
		}
		UnLock();
		return val;
	}
	public synchronized void addElement(String strKey,Object element) {
		Lock();
		if(CollisionType.equalsIgnoreCase("buckets")){
			long hs = Math.abs((toHash(strKey)%mod));

			((Buckets)hashTable[(int)(hs)]).addElement(element);
		}else{

			long hs = toHash(strKey);
			
			long tmp = Math.abs((hs%HashTBLSize()));
			long tmp2 = Math.abs(hs%ElementSize());
			((HashElements)hashTable[(int)(tmp)]).addElement(element,(int)tmp2);
		}
		UnLock();
	}
	
	/**
	 * The caller supplies the hash; for getElement(String) to find the entry later, it must equal
	 * toHash of the same path, as main does.
	 */
	public synchronized void addElement(long keyHash,Object element) {
		Lock();
		if(CollisionType.equalsIgnoreCase("buckets")){
			long hs = Math.abs((keyHash%mod));
			((Buckets)hashTable[(int)(hs)]).addElement(element);
		}else{
			long hs = Math.abs((keyHash%HashTBLSize()));
			long tmp = Math.abs((keyHash%ElementSize()));
			((HashElements)hashTable[(int)(hs)]).addElement(element,(int)tmp);
		}
		UnLock();
	}
	
	// getElements/getElement take the lock themselves
	public boolean isExist(String keyVal){
		int index = 0;
		boolean bool = false;
		if(CollisionType.equalsIgnoreCase("buckets")){
			// In bucket mode existence means getElement(String) found a FileDat whose path
			// matches.
			if(getElement(keyVal) != null)
				bool = true;
			else
				bool = false;
		}else{
			long hs = toHash(keyVal);
			
			System.out.println(getElement(hs).getClass().toString());
			if(getElement(hs).getClass().toString().equalsIgnoreCase("Object")){
				bool = false;
			}else{
				
				bool = true;
			}
		}
		return bool;
	}
	public static void main(String[] args) {
		try {
			// Adds three files keyed by path, each FileDat built with toHash of that path, then
			// prints each file's bytes as characters.
			memCached cache = new memCached();
			String file1 = "/home/user1/Inetpub/index.html";
			long file1HashCode = cache.toHash(file1);
			cache.addElement(file1,new FileDat(file1,file1HashCode));
			
			FileDat fg1 = (FileDat)(cache.getElement(file1));
			for(int i=0;i < fg1.FileSize();i++){
				System.out.print((char)fg1.read(i));
	        }			
			
			String file2 = "/home/user1/Inetpub/robot.txt";
			long file2HashCode = cache.toHash(file2);
			cache.addElement(file2,new FileDat(file2,file2HashCode));
			
			FileDat fg2 = (FileDat)(cache.getElement(file2));
			for(int i=0;i < fg2.FileSize();i++){
				System.out.print((char)fg2.read(i));
	        }
			
			String file3 = "/home/user1/Inetpub/skyblueCached/homepage/index.html";
			long file3HashCode = cache.toHash(file3);
			cache.addElement(file3,new FileDat(file3,file3HashCode));
			
			FileDat fg3 = (FileDat)(cache.getElement(file3));
			for(int i=0;i < fg3.FileSize();i++){
				System.out.print((char)fg3.read(i));
	        }
			//Testing isExist method
			System.out.println(cache.isExist("/home/user1/test.txt"));
			System.out.println(cache.isExist(file3));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
