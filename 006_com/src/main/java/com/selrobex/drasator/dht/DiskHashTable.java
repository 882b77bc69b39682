/*
 * Declares a disk-stored hash table mapping byte-array keys to byte-array values, with most
 * operations able to throw IOException. Callers in this code treat a null result as an absent key
 * and walk entries as EntryCursor objects.
 */
package com.selrobex.drasator.dht;

import java.io.IOException;
import java.util.Iterator;

/**
 * <p>A disk-backed hash table.</p>
 */
public interface DiskHashTable extends Iterable<com.selrobex.drasator.dht.EntryCursor> {

	public boolean contains(byte[] theKey) throws IOException;

	public byte[] get(byte[] theKey) throws IOException;

	public byte[] put(byte[] theKey, byte[] theValue) throws IOException;

	public byte[] putIfAbsent(byte[] theKey, byte[] theValue) throws IOException;

	public byte[] remove(byte[] theKey) throws IOException;

	public EntryUpdater update(byte[] theKey) throws IOException;

	public void persist() throws IOException;

	public void close() throws IOException;

	public long size();

	@Override
	Iterator<com.selrobex.drasator.dht.EntryCursor> iterator();
}
