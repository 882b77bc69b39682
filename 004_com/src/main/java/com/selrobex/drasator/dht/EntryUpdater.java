package com.selrobex.drasator.dht;

import java.io.IOException;

/**
 * <p>A utility allowing the value associated with a key in a {@link DiskHashTable} to be retrieved and/or updated.</p>
 *
 * <p>The updater holds a lock on the referenced entry, which must be released with {@link #release()} before another
 * thread may access that entry.  Each method on the updater may throw an {@link IOException}</p>
 *
 */
public interface EntryUpdater {

    /**
     * Return {@code true} if there is an associated value in the hash table (i.e. {@link #get()} would not return {@code null})
     * @return whether the key is mapped to a non-null value
     * @throws IOException in case of an IO error
     */
    boolean contains() throws IOException;

    /**
     * Return the <i>value</i> associated with the <i>key</i> pointed to by this updater.
     * @return the value associated with the key or {@code null} if not present
     * @throws IOException in case of an IO error
     */
    byte[] get() throws IOException;

    /**
     * Associate the specified <i>value</i> with the this updater's <i>key</i> in the hash table.
     * @param theValue the value
     * @throws IOException in case of an IO error
     */
    void put(byte[] theValue) throws IOException;

    /**
     * Set the specified <i>value</i> as the value associated with <i>key</i> if there has been no previous (non-{@code null}) value associated with the key.
     *
     * @param theValue the value to add.
     * @return the previous value associated with the specified key, or {@code null} if there was no previous value. (A {@code null} return can also indicate that the map previously associated {@code null} with the key, if the implementation supports {@code null} values.)
     * @throws IOException in case of an IO error
     */
    byte[] putIfAbsent(byte[] theValue) throws IOException;

    /**
     * Remove the value associated with the <i>key</i> pointed to by this updater.
     * @throws IOException in case of an IO error
     */
    byte[] remove() throws IOException;

    /**
     * Release the lock on the current entry allowing other threads to read/write the key/value pair
     * @throws IOException in case of an IO error
     */
    void release() throws IOException;

}
