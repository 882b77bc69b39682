package com.selrobex.drasator.dht;

import java.io.IOException;

/**
 * An object which contains the logic and operations to perform an atomic 
 * update to a {@link DiskHashTable}.  All operations performed using an  
 * such object are performed within a single transaction.  
 * 
 * 
 */
public interface EntryUpdater {

	/**
	 * Get the value of the object associated with this updater. 
	 * 
	 * If the updater was created with a key which is not present in the {@link DiskHashTable}
	 * then returns null.
	 *  
	 * @return
	 * @throws IOException
	 */
	byte[] get() throws IOException;
	
	/**
	 * Put the value to be associated with the object associated with
	 * this updater.
	 * 
	 * @param theValue
	 * @throws IOException 
	 */
	void put(byte[] theValue) throws IOException;
	
	/**
	 * Put the given value if and only if there is not already a value associated with the 
	 * key.
	 * 
	 * @param theValue
	 * @return
	 * @throws IOException
	 */
	byte[] putIfAbsent(byte[] theValue) throws IOException;
	
	/**
	 * Release any resources which the DiskHastTable associated with this EntryUpdater required
	 * for performing the update(s).
	 */
	void release() throws IOException;
}
