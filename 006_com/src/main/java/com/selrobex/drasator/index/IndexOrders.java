package com.selrobex.drasator.index;

import com.selrobex.drasator.index.disk.compression.BinaryCompressors;
import com.selrobex.drasator.index.disk.compression.ContextCompressors;
import com.selrobex.drasator.index.disk.compression.QuadCompressors;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.disk.compression.UnaryCompressors;
import com.google.common.base.Predicate;

import java.util.Comparator;
import java.util.Set;

/**
 * <p>Utilities for working with {@link IndexOrder index orders}: selecting an order available in a reader,
 * and getting the compression and comparator for an order.</p>
 *
 */
public final class IndexOrders {

	/**
	 * Blocks instantiation, including through reflection.
	 */
	private IndexOrders() {
		throw new AssertionError();
	}

	/**
	 * Select an IteratorBuilder for the given order, or for the matching order which is available in the given
	 * IndexReader.
	 *
	 * @param theReader        an IndexReader
	 * @param theOrder         the IndexOrder to use
	 * @param <T>              a reader which supports contexts
	 * @return an IteratorBuilder with the selected order
	 */
	public static <T extends SupportsContext> IteratorBuilder<T> selectIterator(final IndexReader theReader, final IndexOrder theOrder) {
		final IndexOrder aOrder = selectOrder(theReader, theOrder);
		// This check runs only with assertions enabled. Otherwise a null order is passed on to
		// IteratorBuilder.create.
		assert aOrder != null : "Index order not found for " + theOrder + " in " + theReader.getOrders();
		return IteratorBuilder.create(theReader, aOrder);
	}

	public static <T extends SupportsContext> IteratorBuilder<T> selectIterator(final IndexReader theReader, final IndexOrder theOrder, long[] theNamedGraphs) {
		// if we have concrete named graphs, then we prefer the context first version since they
		// will form a prefix.  if we have no named graphs or a wildcard, we prefer the context last version
		final boolean aPreferContextFirst = !ID.isWildcard(theNamedGraphs);
		// Flip only when the seed puts the context on the other side from the preferred one. For
		// example, SPO with a wildcard becomes SPOC, and SPOC with concrete graphs becomes SPO.
		final boolean aFlipContext =  aPreferContextFirst != theOrder.isContextFirst();

		return selectIterator(theReader, aFlipContext ? theOrder.flipContext() : theOrder)
			.contexts(theNamedGraphs);
	}

	public static <T extends SupportsContext> IteratorBuilder<T> selectIterator(final IndexReader theReader, final IndexOrder theOrder, final boolean theFlipOrdering) {
		final IndexOrder aOrder = selectOrder(theReader, theOrder, theFlipOrdering);
		assert aOrder != null : "Index order not found for " + theOrder + " in " + theReader.getOrders();
		return IteratorBuilder.create(theReader, aOrder);
	}

	/**
	 * <p>Tries to select an index order of the reader that can be used in place of the given seed order.</p>
	 *
	 * @param theReader    the reader to use
	 * @param theSeedOrder the order to try and find among the reader's orders
	 * @return the IndexOrder to use, or null if the IndexOrder was not found
	 * @see {@link #selectOrder(IndexReader, IndexOrder, boolean)}
	 */
	public static IndexOrder selectOrder(final IndexReader theReader, final IndexOrder theSeedOrder) {
		return selectOrder(theReader.getOrders(), theSeedOrder, false);
	}

	public static IndexOrder selectOrder(final IndexReader theReader, final IndexOrder theSeedOrder, final boolean theFlipOrdering) {
		return selectOrder(theReader.getOrders(), theSeedOrder, theFlipOrdering);
	}

    /**
     * <p>Tries to select an index order that can be used for the given seed order.  There are four levels
     * of matching:</p>
     *   <ol>
     *       <li>Index exists with the same order</li>
     *       <li>Index exists with the opposite position of the context element</li>
     *       <li>Any ternary index exists (ternary seed only, when flipping is allowed)</li>
     *       <li>Index exists with the flipped order or flipped order with flipped context (binary seed only,
     *       when flipping is allowed)</li>
     *   </ol>
     * <p>If no match is found, then null is returned.</p>
     *
     * @param theOrders       the set of possible orders.
     * @param theSeedOrder    the seed value that the order will use.
     * @param theFlipOrdering true if orders other than the seed and its context flip may be selected
     * @return the selected IndexOrder or null if non-applicable
     */
    public static IndexOrder selectOrder(final Set<IndexOrder> theOrders, final IndexOrder theSeedOrder, final boolean theFlipOrdering) {
    	// The checks run in priority order, so an exact match always wins over any flipped order.
    	if (theOrders.contains(theSeedOrder)) {
    		return theSeedOrder;
    	}

    	// Move the context to the other end of the order.
    	final IndexOrder aFlippedContext = theSeedOrder.flipContext();
    	if (theOrders.contains(aFlippedContext)) {
    		return aFlippedContext;
    	}

    	if (theFlipOrdering) {
    		// Any ternary order is accepted, because a quad index holds every field of the
    		// pattern. The one returned is the first in the set's iteration order, so it can
    		// change with the set implementation.
    		if (theSeedOrder.isTernary()) {
    			for (IndexOrder aOrder : theOrders) {
    				if (aOrder.isTernary()) {
    					if (theOrders.contains(aOrder)) {
    						return aOrder;
    					}
    				}
    			}
    		}

    		// maybe the SP can be a PS or an OP can be a PO
    		if (theSeedOrder.isBinary()) {
    			// PO -> OP
    			if (theOrders.contains(theSeedOrder.flipBinary())) {
    				return theSeedOrder.flipBinary();
    			}
    			// flipBinary cannot throw here because the seed was checked to be binary. The
    			// flipped order with the context moved is tried last.
    			if (theOrders.contains(theSeedOrder.flipBinary().flipContext())) {
    				return theSeedOrder.flipBinary().flipContext();
    			}
    		}
    	}
        // Unary seeds reach this point whenever neither they nor their context mirror are present,
        // even if flipping is allowed.
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> SortedDataCompressor<T> getCompression(IndexOrder theOrder) {
        // The cast is unchecked. The caller's T must match the element type that the compressor
        // for this arity works on.
        switch (theOrder.getArity()) {
            case 0:
                return (SortedDataCompressor<T>) ContextCompressors.sorted();
            case 1:
                return (SortedDataCompressor<T>) UnaryCompressors.sorted();
            case 2:
                return (SortedDataCompressor<T>) BinaryCompressors.sorted(theOrder);
            case 3:
                return (SortedDataCompressor<T>) QuadCompressors.sorted(theOrder);
            default:
                throw new AssertionError("Invalid order: " + theOrder);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> Comparator<T> getComparator(IndexOrder theOrder) {
        // The cast is unchecked here as well. T must match the tuple type that is compared for
        // this arity.
        switch (theOrder.getArity()) {
            case 0:
                return (Comparator<T>) IndexComparators.Contexts.get();
            case 1:
                return (Comparator<T>) IndexComparators.Unary.get(theOrder);
            case 2:
                return (Comparator<T>) IndexComparators.Binary.get(theOrder);
            case 3:
                return (Comparator<T>) IndexComparators.Quads.get(theOrder);
            default:
                throw new AssertionError("Invalid order: " + theOrder);
        }
    }

    private static final Predicate<IndexOrder> IS_TERNARY = new Predicate<IndexOrder>() {
        @Override
        public boolean apply(IndexOrder theIndexOrder) {
            // A null order yields false instead of throwing.
            return theIndexOrder != null && theIndexOrder.isTernary();
        }
    };

    /**
     * A Predicate which returns whether the order is rank 3 (contains S, P, and O)
     *
     * @return the predicate
     */
    public static Predicate<IndexOrder> isTernary() {
        return IS_TERNARY;
    }
}
