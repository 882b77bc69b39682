package com.selrobex.drasator.index;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.disk.compression.BinaryCompressors;
import com.selrobex.drasator.index.disk.compression.ContextCompressors;
import com.selrobex.drasator.index.disk.compression.QuadCompressors;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.disk.compression.UnaryCompressors;
import com.selrobex.drasator.index.disk.rocks.Encoder;
import com.selrobex.drasator.index.disk.rocks.RocksIO;
import com.google.common.primitives.Ints;

import java.util.Comparator;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Utility methods for working with {@link IndexOrder}'s
 */
public final class IndexOrders {

    /**
     * Throws so the utility class cannot be instantiated, even through reflection.
     */
    private IndexOrders() {
        throw new AssertionError();
    }

    /**
     * Selects an iterator over the index at the selected {@code theOrder}.  The iterator will be appropriate for the data
     * contained in this index.  See: {@link #selectOrder(IndexReader, IndexOrder)} for a description
     * of what data may be contained in one of the returned iterators.
     *
     * @param theReader the reader
     * @param theOrder  the ideal order you want to read over
     * @param theCancellationPoint a cancellation point
     * @param <T>       the iterator element type
     * @return an iterator over the data in the index in {@code theOrder} if possible.
     * @see #selectOrder(IndexReader, IndexOrder)
     */
    @SuppressWarnings("rawtypes")
    public static <T extends SupportsContext> IteratorBuilder selectIterator(IndexReader theReader, IndexOrder theOrder) {
        // No cancellation, as IteratorBuilder.create(IndexReader, IndexOrder).
        return selectIterator(theReader, theOrder, new DummyCancellationPoint());
    }

    @SuppressWarnings("rawtypes")
    public static <T extends SupportsContext> IteratorBuilder selectIterator(IndexReader theReader, IndexOrder theOrder, CancellationPoint theCancellationPoint) {
        // Uses NaryIndex.DEFAULT_CACHE_SETTING as the cache page.
        return selectIterator(theReader, theOrder, NaryIndex.DEFAULT_CACHE_SETTING, theCancellationPoint);
    }
    /**
     * Selects an iterator over the index at the selected {@code theOrder}.  The iterator will be appropriate for the data
     * contained in this index.  See: {@link #selectOrder(IndexReader, IndexOrder)} for a description
     * of what data may be contained in one of the returned iterators.
     *
     * @param theReader the reader
     * @param theOrder  the ideal order you want to read over
     * @param <T>       the iterator element type
     * @param theCachePage cache page
     * @param theCancellationPoint a cancellation point
     * @return an iterator over the data in the index in {@code theOrder} if possible.
     * @see #selectOrder(IndexReader, IndexOrder)
     */
    @SuppressWarnings("rawtypes")
    public static <T extends SupportsContext> IteratorBuilder selectIterator(IndexReader theReader, IndexOrder theOrder, BackendCache theCachePage, CancellationPoint theCancellationPoint) {
        // No similar-order fallback here: only the exact order or its context-flipped variant is
        // accepted.
        final IndexOrder aOrder = selectOrder(theReader, theOrder);
        if (aOrder == null) {
            // no index holds the order nor its context flip (no aggregate indexes): IteratorBuilder groups it on the fly
            return IteratorBuilder.create(theReader, theOrder, IteratorBuilder.CountsRequired.Yes, theCachePage, theCancellationPoint);
        }

        // The assertion only runs with assertions enabled. Callers must ask for an order whose
        // exact or context-flipped form the reader holds.
        assert aOrder != null : "Index order not found for " + theOrder + " in " + theReader.getOrders();


        return IteratorBuilder.create(theReader, aOrder, IteratorBuilder.CountsRequired.Yes, theCachePage, theCancellationPoint);
    }

    /**
     * Selects an iterator over the index at the selected {@code theOrder} and given {@code theNamedGraphs}.  The iterator
     * will be appropriate for the data contained in this index.
     *
     * @param theReader the reader
     * @param theOrder  the ideal order you want to read over
     * @param theNamedGraphs  the ideal values of the context component of the iterator
     * @param theCachePage cache page
     * @param theCancellationPoint a cancellation point
     * @param <T>       the iterator element type
     * @return an iterator over the data in the index in {@code theOrder} if possible.
     */
    @SuppressWarnings("rawtypes")
    public static <T extends SupportsContext> IteratorBuilder selectIterator(IndexReader theReader, IndexOrder theOrder, long[] theNamedGraphs, BackendCache theCachePage, CancellationPoint theCancellationPoint) {
        //Determine whether the context-first version of theOrder is preferred
        boolean aPreferContextFirst = !ID.isWildcard(theNamedGraphs);

        // Flip only when the preferred context placement differs from the requested one. For
        // example, wildcard graphs give a preference of false, so a context-first request is
        // flipped.
        boolean aFlipContext = aPreferContextFirst != theOrder.isContextFirst();
        //We will use the specified or the ideal index
        IndexOrder aOrderToUse = (aFlipContext ? theOrder.flipContext() : theOrder);

        // The chosen order is still only a seed. selectOrder may fall back to its context flip if
        // the preferred variant is absent. The graph restriction is applied whichever order is
        // picked.
        return IndexOrders.<T>selectIterator(theReader, aOrderToUse, theCachePage, theCancellationPoint).contexts(theNamedGraphs);
    }

    /**
     * Selects an iterator over the index at the selected {@code theOrder} and given {@code theNamedGraphs}.  The iterator
     * will be appropriate for the data contained in this index.
     *
     * @param theReader the reader
     * @param theOrder  the ideal order you want to read over
     * @param theNamedGraphs  the ideal values of the context component of the iterator
     * @param theCancellationPoint a cancellation point
     * @param <T>       the iterator element type
     * @return an iterator over the data in the index in {@code theOrder} if possible.
     */
    @SuppressWarnings("rawtypes")
    public static <T extends SupportsContext> IteratorBuilder selectIterator(IndexReader theReader, IndexOrder theOrder, long[] theNamedGraphs, CancellationPoint theCancellationPoint) {
        // Uses NaryIndex.DEFAULT_CACHE_SETTING as the cache page.
        return selectIterator(theReader, theOrder, theNamedGraphs, NaryIndex.DEFAULT_CACHE_SETTING, theCancellationPoint);
    }

    /**
     * As {@link #selectIterator(IndexReader, IndexOrder, long[], CancellationPoint)}, without cancellation.
     */
    public static <T extends SupportsContext> IteratorBuilder selectIterator(IndexReader theReader, IndexOrder theOrder, long[] theNamedGraphs) {
        return selectIterator(theReader, theOrder, theNamedGraphs, new DummyCancellationPoint());
    }

    /**
     * As {@link #selectIterator(IndexReader, IndexOrder, boolean, BackendCache, CancellationPoint)} with the default
     * cache setting and without cancellation.
     */
    public static <T extends SupportsContext> IteratorBuilder selectIterator(IndexReader theReader, IndexOrder theOrder, boolean theFlipOrdering) {
        return selectIterator(theReader, theOrder, theFlipOrdering, NaryIndex.DEFAULT_CACHE_SETTING, new DummyCancellationPoint());
    }

    /**
     * Selects an iterator over the index at the selected {@code theOrder}.  The iterator will be appropriate for the data
     * contained in this index.  See: {@link #selectOrder(IndexReader, IndexOrder)} for a description
     * of what data may be contained in one of the returned iterators.
     *
     * @param theReader the reader
     * @param theOrder  the ideal order you want to read over
     * @param theFlipOrdering whether the ideal order should be flipped
     * @param theCache cache page
     * @param theCancellationPoint a cancellation point
     * @param <T>       the iterator element type
     * @return an iterator over the data in the index in {@code theOrder} if possible.
     * @see #selectOrder(IndexReader, IndexOrder)
     */
    @SuppressWarnings("rawtypes")
    public static <T extends SupportsContext> IteratorBuilder selectIterator(IndexReader theReader, IndexOrder theOrder, boolean theFlipOrdering, BackendCache theCache, CancellationPoint theCancellationPoint) {
        // With theFlipOrdering true the selected order may list components differently from
        // theOrder, so elements may come back in another order.
        final IndexOrder aOrder = IndexOrders.selectOrder(theReader, theOrder, theFlipOrdering);

        assert aOrder != null : "Index order not found for " + theOrder + " in " + theReader.getOrders();

        return IteratorBuilder.create(theReader, aOrder, IteratorBuilder.CountsRequired.Yes, theCache, theCancellationPoint);
    }

    /**
     * Select an order from the underlying reader.  See: {@link #selectOrder(java.util.Set, IndexOrder, boolean)}
     * for more details
     *
     * @param theReader the reader
     * @param theSeedOrder  the order you would like returned
     * @return an index order that matches the requested order, or as close to it as possible.
     * @see #selectOrder(java.util.Set, IndexOrder, boolean)
     */
    public static IndexOrder selectOrder(IndexReader theReader, IndexOrder theSeedOrder) {
        return selectOrder(theReader.getOrders(), theSeedOrder, false);
    }

    /**
     * Select an order from the underlying reader, optionally allowing similar orders to be returned.
     * See: {@link #selectOrder(java.util.Set, IndexOrder, boolean)} for more details
     *
     * @param theReader the reader
     * @param theSeedOrder  the order you would like returned
     * @param theFlipOrdering whether or not to allow similar orders to be returned
     * @return an index order that matches the requested order, or as close to it as possible.
     * @see #selectOrder(java.util.Set, IndexOrder, boolean)
     */
    public static IndexOrder selectOrder(IndexReader theReader, IndexOrder theSeedOrder, boolean theFlipOrdering) {
        return selectOrder(theReader.getOrders(), theSeedOrder, theFlipOrdering);
    }

    /**
     * Selects an order from the available {@code theOrders}.  The order will be returned as-is if available,
     * otherwise a flipped context order will be tried; if that fails and {@code theFlipOrdering} is {@code true},
     * a similar order will be returned, if possible, or {@code null} if there is no suitable order available.
     *
     * @param theOrders  the orders available
     * @param theSeedOrder   the order desired
     * @param theFlipOrdering whether or not to allow similar orders to be returned
     * @return the provided order if available, otherwise a flipped context variant if available, then a similar order (if flipping),
     * otherwise {@code null} if there is no suitable order available.
     */
    public static IndexOrder selectOrder(Set<IndexOrder> theOrders, IndexOrder theSeedOrder, boolean theFlipOrdering) {
        // An exact match always wins over any variant.
        if (theOrders.contains(theSeedOrder)) {
            return theSeedOrder;
        }

        // Second choice keeps the same components and only moves the context.
        final IndexOrder aFlippedContext = theSeedOrder.flipContext();
        if (theOrders.contains(aFlippedContext)) {
            return aFlippedContext;
        }

        if (theFlipOrdering) {
            // Any ternary order is accepted. Which one is returned depends on the iteration order
            // of theOrders, not on closeness to the seed.
            if (theSeedOrder.isTernary()) {
                for (final IndexOrder aOrder : theOrders) {
                    if (aOrder.isTernary() && theOrders.contains(aOrder)) {
                        return aOrder;
                    }
                }
            }

            // A binary seed tries its flipBinary variant first, then that variant with the context
            // flipped.
            if (theSeedOrder.isBinary()) {
                if (theOrders.contains(theSeedOrder.flipBinary())) {
                    return theSeedOrder.flipBinary();
                }

                if (theOrders.contains(theSeedOrder.flipBinary().flipContext())) {
                    return theSeedOrder.flipBinary().flipContext();
                }
            }
        }

        // Reached for every unavailable seed when flipping is off, and for unary and arity-0 seeds
        // even when it is on.
        return null;
    }

    /**
     * Get the appropriate compression method for the provided {@code IndexOrder}.
     *
     * @param theOrder the {@code IndexOrder}
     * @param <T>      the container type
     * @return the compression scheme
     */
    public static <T> SortedDataCompressor<T> getCompression(IndexOrder theOrder) {
        // Dispatches on arity, with 0 being the context-only order. Arity 0 and 1 compressors
        // ignore the component order. The cast is unchecked: T must match the element type of that
        // arity, or a ClassCastException appears later at use. Any other arity throws even with
        // assertions disabled.
        switch (theOrder.getArity()) {
            case 0: {
                return (SortedDataCompressor<T>) ContextCompressors.sorted();
            }
            case 1: {
                return (SortedDataCompressor<T>) UnaryCompressors.sorted();
            }
            case 2: {
                return (SortedDataCompressor<T>) BinaryCompressors.sorted(theOrder);
            }
            case 3: {
                return (SortedDataCompressor<T>) QuadCompressors.sorted(theOrder);
            }
            default:
                throw new AssertionError("Invalid order: " + theOrder);
        }
    }

    /**
     * Same arity dispatch as getCompression, except that the unary IO does depend on the order. T
     * carries the same unchecked-cast rule.
     */
    public static <T> RocksIO<T> getRocksIO(IndexOrder theOrder) {
        switch (theOrder.getArity()) {
            case 0: {
                return (RocksIO<T>) ContextCompressors.io();
            }
            case 1: {
                return (RocksIO<T>) UnaryCompressors.io(theOrder);
            }
            case 2: {
                return (RocksIO<T>) BinaryCompressors.io(theOrder);
            }
            case 3: {
                return (RocksIO<T>) QuadCompressors.io(theOrder);
            }
            default:
                throw new AssertionError("Invalid order: " + theOrder);
        }
    }

    /**
     * Same arity dispatch and unchecked-cast rule as getRocksIO.
     */
    public static <T> Encoder<T> getEncoder(IndexOrder theOrder) {
        switch (theOrder.getArity()) {
            case 0: {
                return (Encoder<T>) ContextCompressors.encoder();
            }
            case 1: {
                return (Encoder<T>) UnaryCompressors.encoder(theOrder);
            }
            case 2: {
                return (Encoder<T>) BinaryCompressors.encoder(theOrder);
            }
            case 3: {
                return (Encoder<T>) QuadCompressors.encoder(theOrder);
            }
            default:
                throw new AssertionError("Invalid order: " + theOrder);
        }
    }

    /**
     * Get the comparator for the given index {@code IndexOrder}, {@code theOrder}, chosen by its arity.
     *
     * @param theOrder    the order
     * @param <T>         the element type for the comparator
     * @return the comparator
     */
    public static <T> Comparator<T> getComparator(IndexOrder theOrder) {
        // Same arity dispatch and unchecked-cast rule as getCompression. Only arity 0 ignores the
        // order.
        switch (theOrder.getArity()) {
            case 0: {
                return (Comparator<T>) IndexComparators.Contexts.get();
            }
            case 1: {
                return (Comparator<T>) IndexComparators.Unary.get(theOrder);
            }
            case 2: {
                return (Comparator<T>) IndexComparators.Binary.get(theOrder);
            }
            case 3: {
                return (Comparator<T>) IndexComparators.Quads.get(theOrder);
            }
            default:
                throw new AssertionError("Invalid order: " + theOrder);
        }
    }

    /**
     * Returns a comparator over input sorted by theInputOrder that compares only the prefix
     * described by theOutputOrder. Equal orders get the full comparator.
     */
    static <T> Comparator<T> getPartialComparator(IndexOrder theInputOrder,
                                                  IndexOrder theOutputOrder) {
        if (theInputOrder.equals(theOutputOrder)) {
            return getComparator(theInputOrder);
        }
        // The output must not have more components than the input. This is only checked when
        // assertions are enabled.
        assert theInputOrder.getArity() >= theOutputOrder.getArity();

        switch (theInputOrder.getArity()) {
            // A unary input with a different output always uses FIRST_NOC, whatever the output
            // order is.
            case 1:
                return (Comparator<T>) IndexComparators.Unary.FIRST_NOC;
            case 2:
                return (Comparator<T>) IndexComparators.BinaryPartial.get(theInputOrder, theOutputOrder);
            case 3:
                return (Comparator<T>) IndexComparators.QuadsPartial.get(theInputOrder, theOutputOrder);
            // Arity-0 input, and any arity above 3, cannot be grouped in a stream.
            default:
                throw new IllegalArgumentException("Streaming grouping is not supported based on " + theInputOrder);
        }
    }

    /**
     * Predicate determining if an {@code IndexOrder} is ternary
     */
    private static final Predicate<IndexOrder> IS_TERNARY = theIndexOrder -> theIndexOrder != null && theIndexOrder.isTernary();

    /**
     * The returned predicate is null-safe: a null order tests false.
     */
    public static Predicate<IndexOrder> isTernary() {
        return IS_TERNARY;
    }

    /**
     * Compares arity only, so distinct orders of equal arity compare as 0. A sorted set built with
     * it keeps only one order per arity.
     */
    private static final Comparator<IndexOrder> ARITY_COMPARATOR = (theFirst, theSecond) -> Ints.compare(theFirst.getArity(), theSecond.getArity());

    public static Comparator<IndexOrder> getArityBasedComparator() {
        return ARITY_COMPARATOR;
    }

    public static <T extends SupportsContext> SkippingIterator<T> selectIterator(SkippingIterator<T> theIterator, Supplier<SkippingIterator<T>> theIfNotAvailable) {
        // The supplier is invoked only when theIterator is null.
        return theIterator != null ? theIterator : theIfNotAvailable.get();
    }

    public static IndexOrder makeContextFirstIf(IndexOrder theOrder, Predicate<IndexOrder> theCheck) {
        // theOrder is returned unchanged when theCheck fails.
        return theCheck.test(theOrder) ? makeContextFirst(theOrder) : theOrder;
    }

    public static IndexOrder makeContextFirst(IndexOrder theOrder) {
        // Already context-first orders are returned as-is. Orders with a non-leading context are
        // context-flipped.
        if (theOrder.isContextFirst()) {
            return theOrder;
        }
        else if (theOrder.hasContext()) {
            return theOrder.flipContext();
        }
        else {
            // No-context orders map to the same name without the _NOC suffix, e.g. SP_NOC becomes
            // SP. Any other no-context order is rejected.
            switch (theOrder) {

                case SP_NOC:
                    return IndexOrder.SP;
                case SO_NOC:
                    return IndexOrder.SO;
                case PS_NOC:
                    return IndexOrder.PS;
                case PO_NOC:
                    return IndexOrder.PO;
                case OS_NOC:
                    return IndexOrder.OS;
                case OP_NOC:
                    return IndexOrder.OP;
                case S_NOC:
                    return IndexOrder.S;
                case P_NOC:
                    return IndexOrder.P;
                case O_NOC:
                    return IndexOrder.O;
                default:
                    throw new IllegalArgumentException("Unexpected no-context index order: " + theOrder);
            }
        }
    }

    // Select the preferred context index of the input order from the reader.
    static IndexOrder selectWithContext(IndexReader theReader, IndexOrder theOrder) {
        // Each _NOC order is mapped to its C-suffixed form, e.g. SP_NOC becomes SPC. The selection
        // may return that order's context flip, or null if the reader has neither.
        switch (theOrder) {

            case SP_NOC:
                return IndexOrders.selectOrder(theReader, IndexOrder.SPC);
            case SO_NOC:
                return IndexOrders.selectOrder(theReader, IndexOrder.SOC);
            case PS_NOC:
                return IndexOrders.selectOrder(theReader, IndexOrder.PSC);
            case PO_NOC:
                return IndexOrders.selectOrder(theReader, IndexOrder.POC);
            case OS_NOC:
                return IndexOrders.selectOrder(theReader, IndexOrder.OSC);
            case OP_NOC:
                return IndexOrders.selectOrder(theReader, IndexOrder.OPC);
            case S_NOC:
                return IndexOrders.selectOrder(theReader, IndexOrder.SC);
            case P_NOC:
                return IndexOrders.selectOrder(theReader, IndexOrder.PC);
            case O_NOC:
                return IndexOrders.selectOrder(theReader, IndexOrder.OC);
            default:
                // Orders that already carry a context are selected as given. Unlisted no-context
                // orders throw.
                if (theOrder.hasContext()) {
                    return IndexOrders.selectOrder(theReader, theOrder);
                }
                else {
                    throw new IllegalArgumentException("Unexpected no-context index order: " + theOrder);
                }
        }
    }

    public static IndexOrder getBinaryPrefix(IndexOrder theOrder) {
        // Returns the first two components. Plain ternary orders give plain binary orders (SPO
        // becomes SP). C-suffixed ternary and binary orders give the _NOC form (SPOC and SPC both
        // become SP_NOC).
        switch (theOrder) {
            //Ternary Orders
            case SPO:
                return IndexOrder.SP;
            case SOP:
                return IndexOrder.SO;
            case PSO:
                return IndexOrder.PS;
            case POS:
                return IndexOrder.PO;
            case OSP:
                return IndexOrder.OS;
            case OPS:
                return IndexOrder.OP;

            //Context-first
            case SPOC:
            case SPC:
                return IndexOrder.SP_NOC;
            case SOPC:
            case SOC:
                return IndexOrder.SO_NOC;
            case PSOC:
            case PSC:
                return IndexOrder.PS_NOC;
            case POSC:
            case POC:
                return IndexOrder.PO_NOC;
            case OSPC:
            case OSC:
                return IndexOrder.OS_NOC;
            case OPSC:
            case OPC:
                return IndexOrder.OP_NOC;
            //If we got here, theOrder was of an unexpected arity.
            default:
                // Plain binary, unary and context-only orders return null, so callers must handle
                // null.
                return null;
        }
    }

    public static IndexOrder getUnaryPrefix(IndexOrder theOrder) {
        // Returns the first component, following the same plain versus C-suffixed split as
        // getBinaryPrefix.
        switch (theOrder) {
            //Ternary Orders
            case SPO:
            case SOP:
            case SP:
            case SO:
                return IndexOrder.S;
            case PSO:
            case POS:
            case PS:
            case PO:
                return IndexOrder.P;
            case OSP:
            case OPS:
            case OS:
            case OP:
                return IndexOrder.O;

            //Context first
            case SPOC:
            case SPC:
            case SOPC:
            case SOC:
            case SC:
                return IndexOrder.S_NOC;
            case PSOC:
            case PSC:
            case POSC:
            case POC:
            case PC:
                return IndexOrder.P_NOC;
            case OSPC:
            case OSC:
            case OPSC:
            case OPC:
            case OC:
                return IndexOrder.O_NOC;
            //If we got here, theOrder was of an unexpected arity.
            default:
                // Unary, _NOC and context-only orders return null.
                return null;
        }
    }
}
