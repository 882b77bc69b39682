package com.selrobex.drasator.dht.dictionary;

import com.drasator.stark.Value;

import java.nio.ByteBuffer;

/**
 * A listener that responds to events triggered by the dictionary layer.
 *
 */
public interface DictionaryListener {


    /**
     * An entry in the dictionary has been removed
     *
     *
     * @param theId the id
     * @param theByteBufferValue the value
     */
    void onEntryRemoved(long theId, ByteBuffer theByteBufferValue);

    /**
     * Called when the hash dictionary adds a value; listeners that only track removals keep this default.
     */
    default void onEntryAdded(long theId, Value theValue) {
    }

    /**
     * Combines the left and right listeners.
     *
     * @param theLeft left listener, can be null
     * @param theRight right listener, can be null.
     * @return combined listener
     */
    static DictionaryListener combine(DictionaryListener theLeft, DictionaryListener theRight) {
        // Null stands for "no listener", so combining with null returns the other side unchanged
        // and never wraps a null.
        if (theLeft == null) return theRight;
        if (theRight == null) return theLeft;
        return theLeft.append(theRight);
    }

    /**
     * Removes the given dictionary listener from the 'main' listener
     *
     * @param theMain the main listener
     * @param theToRemove the listener to remove
     * @return the new listener, can be null
     */
    static DictionaryListener remove(DictionaryListener theMain, DictionaryListener theToRemove) {
        // Removing from null, or removing the main listener itself, yields null, meaning no
        // listener remains. Otherwise removal is delegated, and composites may search inside
        // themselves.
        if ((theMain != null) && (theMain != theToRemove)) {
            return theMain.remove(theToRemove);
        }
        else {
            return null;
        }
    }

    /**
     * Combine the given listener with this listener.
     *
     * @param theListener the other listener
     * @return the combined listener.
     */
    default DictionaryListener append(DictionaryListener theListener) {
        // Each append nests one more CombinedListener, and the appended listener is notified after
        // all existing ones.
        return new CombinedListener(this, theListener);
    }

    /**
     * Remove the given listener. This listener will be removed if it is the same as the given listener. Otherwise
     * this listener is not changed. Sub-classes can choose to override and remove the listener from some composite
     * datastructure if present.
     *
     * @param theListener the listener to remove
     * @return this object or null if removed, and the new listener
     */
    default DictionaryListener remove(DictionaryListener theListener) {
        // Compares by identity, not equals; any other listener leaves this one in place.
        return this == theListener ? null : this;
    }

    /**
     * Start hook; does nothing by default.
     */
    default void start() {
    }

    /**
     * Finish hook; does nothing by default.
     */
    default void finish() {
    }
}
