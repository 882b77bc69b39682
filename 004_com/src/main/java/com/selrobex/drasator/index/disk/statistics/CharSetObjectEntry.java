/*
 * Holds one triple of character set ID, object ID and entry ID. Ordering, equality and hashing all
 * use the three fields, so entries sort by character set, then object, then entry ID.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.google.common.collect.ComparisonChain;

/**
 * <p>
 * Entry storing the mapping of a character set ID to an object ID
 * </p>
 * 
 */
class CharSetObjectEntry implements Comparable<CharSetObjectEntry> {

    final int charsetID;
    final long objectID;
    /**
     * Position of the entry within its character set. CharSetObjectCompressor does not store it;
     * it rebuilds it as 1 for a set's first entry and as the previous value plus one after that.
     */
    final long objectEntryID;

    CharSetObjectEntry(int theCharSetID, long theObjectIndex, long theObjEntryID) {
        charsetID = theCharSetID;
        objectID = theObjectIndex;
        objectEntryID = theObjEntryID;
    }
    
    @Override
    public int compareTo(CharSetObjectEntry o) {
        return ComparisonChain.start()
                            .compare(charsetID, o.charsetID)
                            .compare(objectID, o.objectID)
                            .compare(objectEntryID, o.objectEntryID)
                            .result();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + charsetID;
        // Standard 31-multiplier hash that folds each long's high 32 bits into its low bits before
        // mixing.
        result = prime * result + (int) (objectEntryID ^ (objectEntryID >>> 32));
        result = prime * result + (int) (objectID ^ (objectID >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CharSetObjectEntry other = (CharSetObjectEntry) obj;
        if (charsetID != other.charsetID)
            return false;
        if (objectEntryID != other.objectEntryID)
            return false;
        if (objectID != other.objectID)
            return false;
        return true;
    }
    
}
