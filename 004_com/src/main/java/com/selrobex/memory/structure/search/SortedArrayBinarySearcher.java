package com.selrobex.memory.structure.search;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectReader;
import com.selrobex.memory.structure.sort.sorters.GenericSorterInitiator;

/**
 * Binary search over a sorted array of slots. It searches either raw bytes supplied through a
 * ByteReader, or any type through a caller-supplied comparator and ObjectReader.
 */
public interface SortedArrayBinarySearcher extends BinarySearcher, GenericSorterInitiator {

    /**
     * binary search which search for generic tape element stored in the form of byte array
     * example: use method FileDataInput.pushBytesToContent to set data that would be searched
     *
     * @param theStartSlotNumber    from which slot number start search
     * @param theByteReader         input data
     * @param theSlotCount          defines how many elements bigger then binary slot length we will have to loop through to find generic object
     * @param theReturnIfOutOfRange whether to return a result when the value is out of range
     * @return search result
     */
    long search(long theStartSlotNumber, ByteReader theByteReader, long theSlotCount, boolean theReturnIfOutOfRange);

    /**
     * binary search which search for generic tape element stored in the form of byte array
     * example: use method FileDataInput.pushBytesToContent to set data that would be searched
     *
     * @param theByteReader      input data
     * @param theSlotCount       defines how many elements bigger then binary slot length we will have to loop through to find generic object
     * @return search result
     */
    default long search(final ByteReader theByteReader, final long theSlotCount) {
        // Starts at slot 0. Through the next overload, it returns a result even when the value is
        // out of range.
        return search(0, theByteReader, theSlotCount);
    }

    /**
     * binary search which search for generic tape element stored in the form of byte array
     * example: use method FileDataInput.pushBytesToContent to set data that would be searched
     *
     * @param theStartSlotNumber from which slot number start search
     * @param theByteReader      input data
     * @param theSlotCount       defines how many elements bigger then binary slot length we will have to loop through to find generic object
     * @return search result
     */
    default long search(final long theStartSlotNumber, final ByteReader theByteReader, final long theSlotCount) {
        // theReturnIfOutOfRange is always true on this path; call the four-argument search to
        // choose otherwise.
        return search(theStartSlotNumber, theByteReader, theSlotCount, true);
    }

    /**
     * binary search on generic type
     *
     * @param theStartSlotNumber    start slot number from where to start search
     * @param theGenericObject      generic object
     * @param theObjectComparator   comparator used to compare generic type with elements stored in memory
     * @param theObjectReader       reader used to read elements stored in memory
     * @param theSlotCount          defines how many elements bigger then binary slot length we will have to loop through to find generic object
     * @param theReturnIfOutOfRange whether to return a result when the value is out of range
     * @param <T>                   specific generic type
     * @return search result
     */
    <T> long search(final long theStartSlotNumber, final T theGenericObject, final java.util.Comparator<T> theObjectComparator,
                    final ObjectReader theObjectReader, final long theSlotCount, final boolean theReturnIfOutOfRange);
}
