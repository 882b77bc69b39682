package com.selrobex.drasator.index.memory;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.MutableBinaryIndex;
import com.selrobex.drasator.index.MutableContextIndex;
import com.selrobex.drasator.index.MutableTernaryIndex;
import com.selrobex.drasator.index.MutableUnaryIndex;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;
import java.util.Comparator;

/**
 * Utilities for in-memory indexing.
 *
 */
public final class MemIndexUtils {

    /**
     * Capacity of the backing array for empty collections. Their size starts at 0, so none of
     * these slots counts as content.
     */
    private static final int INIT_ARRAY_SIZE = 10;

    private MemIndexUtils() {
        // Static utility class. Instantiating it, even by reflection, fails.
        throw new AssertionError();
    }

    /**
     * Create an empty ternary index.
     */
    public static MutableTernaryIndex createTertiaryIndex(final IndexOrder theOrder) {
        // Backed by an empty quad array ordered by the quad comparator for theOrder.
        return IndexUtils.createTernaryIndex(createQuadArray(theOrder), theOrder);
    }

    /**
     * Create an empty binary index.
     */
    public static MutableBinaryIndex createBinaryIndex(final IndexOrder theOrder) {
        return IndexUtils.createBinaryIndex(createBinaryArray(theOrder), theOrder);
    }

    /**
     * Create an empty unary index.
     */
    public static MutableUnaryIndex createUnaryIndex(final IndexOrder theOrder) {
        return IndexUtils.createUnaryIndex(createUnaryArray(theOrder), theOrder);
    }

    /**
     * Create an empty context index.
     */
    public static MutableContextIndex createContextIndex() {
        return IndexUtils.createContextIndex(createContextCountArray());
    }

    /**
     * Creates an ternary index that is backed by an in-memory SortedArray and is ordered in the provided {@code theOrder}.
     * <p>
     * <p>
     * The contents of the index are sorted in the provided {@code theOrder}, have duplicates removed, and are backed by the provided
     * {@code theElements} array.  Note that the provided array is modified by this operation.
     */
    public static MutableTernaryIndex createTertiaryIndex(final Quad[] theElements, final IndexOrder theOrder) {
        // The whole array length is used as the size, so every slot counts as an element.
        return IndexUtils.createTernaryIndex(createQuadArray(theElements, theElements.length, theOrder), theOrder);
    }

    /**
     * Creates an binary index that is backed by an in-memory SortedArray and is ordered in the provided {@code theOrder}.
     * <p>
     * <p>
     * The contents of the index are sorted in the provided {@code theOrder}, have duplicates removed, and are backed by the provided
     * {@code theElements} array.  Note that the provided array is modified by this operation.
     */
    public static MutableBinaryIndex createBinaryIndex(final BinaryCount[] theElements, final IndexOrder theOrder) {
        return IndexUtils.createBinaryIndex(createBinaryArray(theElements, theElements.length, theOrder), theOrder);
    }

    /**
     * Creates an unary index that is backed by an in-memory SortedArray and is ordered in the provided {@code theOrder}.
     * <p>
     * <p>
     * The contents of the index are sorted in the provided {@code theOrder}, have duplicates removed, and are backed by the provided
     * {@code theElements} array.  Note that the provided array is modified by this operation.
     */
    public static MutableUnaryIndex createUnaryIndex(final UnaryCount[] theElements, final IndexOrder theOrder) {
        return IndexUtils.createUnaryIndex(createUnaryArray(theElements, theElements.length, theOrder), theOrder);
    }

    /**
     * Creates an context index that is backed by an in-memory SortedArray the contents of which are sorted, have duplicates removed, and backed
     * by the provided {@code theElements} array.  Note that the provided array is modified by this operation.
     */
    public static MutableContextIndex createContextIndex(final ContextCount[] theElements) {
        return IndexUtils.createContextIndex(createContextCountArray(theElements, theElements.length));
    }

    /**
     * Capacity 10, size 0. The array grows as elements are added.
     */
    public static SortedArray<Quad> createQuadArray(final IndexOrder theOrder) {
        return createQuadArray(new Quad[INIT_ARRAY_SIZE], 0, theOrder);
    }

    public static SortedArray<BinaryCount> createBinaryArray(final IndexOrder theOrder) {
        return createBinaryArray(new BinaryCount[INIT_ARRAY_SIZE], 0, theOrder);
    }

    public static SortedArray<UnaryCount> createUnaryArray(final IndexOrder theOrder) {
        return createUnaryArray(new UnaryCount[INIT_ARRAY_SIZE], 0, theOrder);
    }

    public static SortedArray<ContextCount> createContextCountArray() {
        return createContextCountArray(new ContextCount[INIT_ARRAY_SIZE], 0);
    }

    /**
     * Only the first theSize elements of theElements are content. Slots after them are spare
     * capacity.
     */
    public static SortedArray<Quad> createQuadArray(final Quad[] theElements, final int theSize, final IndexOrder theOrder) {
        return SortedArray.build(theElements, theSize, IndexComparators.Quads.get(theOrder));
    }

    public static SortedArray<BinaryCount> createBinaryArray(final BinaryCount[] theElements, final int theSize, final IndexOrder theOrder) {
        return SortedArray.build(theElements, theSize, IndexComparators.Binary.get(theOrder));
    }

    public static SortedArray<UnaryCount> createUnaryArray(final UnaryCount[] theElements, final int theSize, final IndexOrder theOrder) {
        return SortedArray.build(theElements, theSize, IndexComparators.Unary.get(theOrder));
    }


    /**
     * Contexts have a single ordering, so no IndexOrder is taken.
     */
    public static SortedArray<ContextCount> createContextCountArray(final ContextCount[] theElements, final int theSize) {
        return SortedArray.build(theElements, theSize, IndexComparators.Contexts.get());
    }


    /**
     * Both the compression and the comparator come from theOrder, so a file must always be opened
     * with the same order it was written with.
     */
    public static <T> SortedArray<T> createArray(final IOFile theFile, final IndexOrder theOrder) throws IOException {
        final SortedDataCompressor<T> aCompression =  IndexOrders.getCompression(theOrder);
        final Comparator<T> aComparator = IndexOrders.getComparator(theOrder);

        return SortedArray.build(theFile, aCompression, aComparator);
    }

    /**
     * Unlike the typed factories above, the comparator comes from IndexOrders. T must match what
     * that order's comparator compares.
     */
    public static <T> SortedArray<T> createArray(final IndexOrder theOrder) {
        return createArray(ArrayUtil.<T>newArray(INIT_ARRAY_SIZE), 0, theOrder);
    }

    public static <T> SortedArray<T> createArray(final T[] theElements, final int theSize, final IndexOrder theOrder) {
        final Comparator<T> aComparator = IndexOrders.getComparator(theOrder);
        return SortedArray.build(theElements, theSize, aComparator);
    }

}
