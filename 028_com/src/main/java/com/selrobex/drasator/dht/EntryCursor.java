package com.selrobex.drasator.dht;

/**
 * An {@link EntryCursor} provides access the keys and values stored in an entry of a {@link DiskHashTable}.
 * 
 * Algorithmic complexity of {@link EntryCursor} methods for datastructures that implement this 
 * interface should be O(1) while the actual cost of reading the data associated with the cursor
 * will be O(keyLength) or O(valueLength)
 * 
 *
 */
public interface EntryCursor {

	/**
	 * Return the key associated with the current entry. Each call
	 * to this method will result in the instantiation of new byte array 
	 *O(keyLength). See {@link #keyEquals(byte[])}. 
	 * 
	 * @return
	 */
	public byte[] key();
	
	/**
	 * Returns the value associated with the current entry.  Each call
	 * to this method will result in the instantiation of new byte array 
	 * of the appropriate length O(valueLength). See {@link #valueEquals(byte[])}
	 * 
	 * @return
	 */
	public byte[] value();

	/**
	 * Returns true if the byte array theBytes represents the key associated 
	 * with the current EntryCursor, false otherwise.
	 * 
	 * @param theBytes 
	 * @return
	 */
	public boolean keyEquals(byte[] theBytes);
	
	/**
	 * Returns true if the byte array theBytes represents the value associated 
	 * with the current EntryCursor, false otherwise.
	 * 
	 * @param theBytes
	 * @return
	 */
	public boolean valueEquals(byte[] theBytes);
	
	/**
	 * Returns the length, in bytes, of the key associated with this EntryCursor
	 * 
	 * @return
	 */
	public int keyLength();
	
	/**
	 * Returns the length, in bytes, of the value associated with this EntryCursor
	 * 
	 * @return
	 */
	public int valueLength();
	
	/**
	 * Returns the length, in bytes, of the Entry associated with this cursor.
	 * 
	 * @return
	 */
	public int entryLength();
}
