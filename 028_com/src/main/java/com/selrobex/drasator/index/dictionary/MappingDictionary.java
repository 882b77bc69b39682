package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposable;
import com.selrobex.drasator.dht.dictionary.DictionaryListener;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.Value;

import java.io.IOException;

/**
 * Represents HDT objects dictionary.
 * <p>
 * Objects dictionary maps objects to unique long identifiers and back.
 *
 */

public interface MappingDictionary extends ValueMapper, Iterable<Value>, AutoCloseable, Disposable {

    /**
     * Synchronized add a model object to the dictionary. If the object is already in the dictionary, then this is a NoOp.
     *
     * @param theValue a model object
     * @return the non-negative ID for the model object in the dictionary
     * @throws NullPointerException if the value is null
     */
    long add(Value theValue) throws NullPointerException;

    /**
     * Returns the ID of a model object.
     *
     * @param theValue  - the object to get the ID for
     * @return the ID of the object, or a marker ID if the object is not a part of the dictionary
     */
    long getID(Value theValue);

    /**
     * Returns the model object from the given ID.
     *
     * @param theIndex the ID of the object.
     * @return the model object for the ID or null if there is no object
     */
    Value getValue(long theIndex);

    /**
     * Returns the model object from the given ID.
     *
     * @param theIndex the ID of the object.
     * @param theUseCache {@code true} if the dictionary cache can be used, {@code false} otherwise
     * @return the model object for the ID or null
     */
    Value getValue(long theIndex, boolean theUseCache);

    /**
     * Returns the number of objects in the dictionary.
     *
     * @return the number of items
     */
    long size();

    /**
     * Persists the dictionary to the backing store.  NoOp if auto-sync is turned on.  Does NOT close the dictionary.
     *
     * @throws IOException if the dictionary could not be synchronized
     */
    void persist() throws IOException;

    /**
     * Closes this dictionary.
     *
     * @throws IOException if an I/O error occurs
     */
    void close() throws IOException;

    /**
     * Yields every stored value paired with its ID. Like iterator, the result holds resources and
     * must be closed by the caller.
     */
    @MustBeClosed
    CloseableIterator<ObjectLongCursor<Value>> entries();

    /**
     * Registers a listener
     *
     * @param theListener the listener
     */
    void registerDictionaryListener(DictionaryListener theListener);

    /**
     * Removes the listener
     *
     * @param theListener the listener to remove
     */
    void unregisterDictionaryListener(DictionaryListener theListener);

    /**
     * Returns the registered dictionary listener
     *
     * @return the listener
     */
    DictionaryListener getListener();

    /**
     * Returns the {@link ValueIO} for use with the underlying dictionary
     */
    ValueIO getValueIO();

    /**
     * Repairs the underlying dictionary if if encountered any issues
     *
     * @throws IOException on error during repair
     */
    void repair() throws IOException;

    /**
     * Returns true if the dictionary has been repaired
     */
    boolean isRepaired();

    /**
     * Returns an iterator over all values in the dictionary
     */
    @MustBeClosed
    CloseableIterator<Value> iterator();
}
