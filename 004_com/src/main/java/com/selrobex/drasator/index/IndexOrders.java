/*
 * Chooses which stored index order to read for a requested order, builds iterators over that
 * order, and routes each order by its arity (0 to 3) to the matching compressor, RocksIO, encoder
 * and comparator. Every selectIterator overload that takes a reader resolves its order through
 * selectOrder and then hands the result to IteratorBuilder.create with counts required.
 * selectOrder tries the exact order, then its context flip, then, only when flipping is allowed,
 * another ternary order or a flipped binary order, and gives null when nothing fits. The remaining
 * helpers rewrite orders into context-first or with-context forms and derive their binary and
 * unary prefixes.
 */
package com.selrobex.drasator.index;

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

public final class IndexOrders {

    /**
     * Throws even if reached through reflection, so the class stays a holder of static helpers
     * only.
     */
    private IndexOrders() {
       throw new AssertionError();
    }

    public static <T extends SupportsContext> IteratorBuilder<T> selectIterator(final IndexReader theReader, final IndexOrder theOrder) {
        // Same as the three-argument form, using NaryIndex.DEFAULT_CACHE_SETTING as the cache.
        return selectIterator(theReader, theOrder, NaryIndex.DEFAULT_CACHE_SETTING);
    }

    public static <T extends SupportsContext> IteratorBuilder<T> selectIterator(final IndexReader theReader, final IndexOrder theOrder, BackendCache theCache) {

        IndexOrder aOrder = selectOrder(theReader, theOrder);

        // selectOrder may give null; with assertions enabled this reports both the requested order
        // and every order the reader holds.
        assert aOrder != null : "Index order not found for " + theOrder + " in " + theReader.getOrders();

        return IteratorBuilder.create(theReader, aOrder, IteratorBuilder.CountsRequired.Yes, theCache);
    }

    public static <T extends SupportsContext> IteratorBuilder<T> selectIterator(final IndexReader theReader, final IndexOrder theOrder, final long[] theNamedGraphs, BackendCache theCache) {
        // if a specific context is requested AND that context is 2nd in the iterator, we need to "flip" the context
        // this allows the resulting iterator to be used correctly in the NamedGraphFilteredIterator
        final boolean aPreferContextFirst = !ID.isWildcard(theNamedGraphs);
        // The XOR flips whenever the order's context position disagrees with the preference. For
        // example, a concrete graph list with an order that is not context-first gives true !=
        // false, so the flipped order is used. A wildcard graph list with a context-first order
        // gives false != true and is also flipped.
        final boolean aFlipContext = aPreferContextFirst != theOrder.isContextFirst();
        // The graph restriction is applied to the builder after the order is chosen, so the flip
        // only changes which index is scanned.
        return selectIterator(theReader, aFlipContext ? theOrder.flipContext() : theOrder, theCache).contexts(theNamedGraphs);
    }

    public static <T extends SupportsContext> IteratorBuilder<T> selectIterator(final IndexReader theReader, final IndexOrder theOrder, final long[] theNamedGraphs) {
        return selectIterator(theReader, theOrder, theNamedGraphs, NaryIndex.DEFAULT_CACHE_SETTING);
    }

    public static <T extends SupportsContext> IteratorBuilder<T> selectIterator(final IndexReader theReader, final IndexOrder theOrder, final boolean theFlipOrdering, BackendCache theCache) {
        // Passing true lets selectOrder fall back to any ternary order or a flipped binary pair
        // when neither the seed nor its context flip is stored.
        IndexOrder aOrder = selectOrder(theReader, theOrder, theFlipOrdering);

        assert aOrder != null : "Index order not found for " + theOrder + " in " + theReader.getOrders();

        return IteratorBuilder.create(theReader, aOrder, IteratorBuilder.CountsRequired.Yes, theCache);
    }

    public static IndexOrder selectOrder(final IndexReader theReader, final IndexOrder theSeedOrder) {
        return selectOrder(theReader.getOrders(), theSeedOrder, false);
    }

    public static IndexOrder selectOrder(final IndexReader theReader, final IndexOrder theSeedOrder, boolean theFlipOrdering) {
        return selectOrder(theReader.getOrders(), theSeedOrder, theFlipOrdering);
    }

    public static IndexOrder selectOrder(final Set<IndexOrder> theOrders, final IndexOrder theSeedOrder, boolean theFlipOrdering) {
        // Lookup order matters: an exact match wins over a context flip, and the context flip wins
        // over the looser fallbacks below. An empty set falls through every check and yields null.
        if (theOrders.contains(theSeedOrder)) {
            return theSeedOrder;
        } else {
            // First check for a flip of the context
            final IndexOrder aFlippedContext = theSeedOrder.flipContext();
            if (theOrders.contains(aFlippedContext)) {
                return aFlippedContext;
            }

            if (theFlipOrdering) {
                // For triples, any available ternary order will do
                if (theSeedOrder.isTernary()) {
                    // Takes the first ternary order met in the set's iteration order, so for a set
                    // holding several, which one is returned depends on that set's iteration.
                    for (final IndexOrder aOrder : theOrders) {
                        if (aOrder.isTernary() && theOrders.contains(aOrder)) {
                            return aOrder;
                        }
                    }
                }

                // For pairs, we can flip the pair
                if (theSeedOrder.isBinary()) {
                    // Tries the reversed pair first, then the reversed pair with its context
                    // flipped. Both are gated by theFlipOrdering, so a caller passing false never
                    // gets a pair in the other direction.
                    if (theOrders.contains(theSeedOrder.flipBinary())) {
                        return theSeedOrder.flipBinary();
                    } else if (theOrders.contains(theSeedOrder.flipBinary().flipContext())) {
                        return theSeedOrder.flipBinary().flipContext();
                    }
                }
            }

            // Give up
            return null;
        }
    }

    public static <T> SortedDataCompressor<T> getCompression(final IndexOrder theOrder) {
        // Arity 0 selects the context compressor, which takes no order; arities 1 to 3 pass the
        // order to the unary, binary or quad family. The unchecked cast means the caller's T must
        // match the element type of that family, and any other arity fails with AssertionError.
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

    public static <T> RocksIO<T> getRocksIO(final IndexOrder theOrder) {
        // Same arity dispatch as getCompression, except the unary family here receives the order.
        switch (theOrder.getArity()) {
            case 0:
                return (RocksIO<T>) ContextCompressors.io();
            case 1:
                return (RocksIO<T>) UnaryCompressors.io(theOrder);
            case 2:
                return (RocksIO<T>) BinaryCompressors.io(theOrder);
            case 3:
                return (RocksIO<T>) QuadCompressors.io(theOrder);
            default:
                throw new AssertionError("Invalid order: " + theOrder);
        }
    }

    public static <T> Encoder<T> getEncoder(final IndexOrder theOrder) {
        // Same arity dispatch, returning the encoder for each family.
        switch (theOrder.getArity()) {
            case 0:
                return (Encoder<T>) ContextCompressors.encoder();
            case 1:
                return (Encoder<T>) UnaryCompressors.encoder(theOrder);
            case 2:
                return (Encoder<T>) BinaryCompressors.encoder(theOrder);
            case 3:
                return (Encoder<T>) QuadCompressors.encoder(theOrder);
            default:
                throw new AssertionError("Invalid order: " + theOrder);
        }
    }
    
    public static <T> Comparator<T> getComparator(final IndexOrder theOrder) {
        // Same arity dispatch over IndexComparators; only the arity 0 case ignores the order.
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

    /**
     * Gives a comparator that groups input sorted in theInputOrder by the coarser theOutputOrder.
     * Arity 1 input always uses Unary.FIRST_NOC whatever the output order is; arities 2 and 3 look
     * up a partial comparator keyed by the output order. Arity 0 input reaches this switch only
     * when the orders differ and then throws IllegalArgumentException.
     */
    static <T> Comparator<T> getPartialComparator(final IndexOrder theInputOrder, final IndexOrder theOutputOrder) {
        // If the input and output orders are the same, then there is no conversion, so just 
        // return the original comparator
        if (theInputOrder.equals(theOutputOrder)) {
            // Identical orders need no conversion, so the full comparator for that order is
            // returned.
            return getComparator(theInputOrder);
        }

        // For now, only support conversion for the arity-based comparators.
        assert theInputOrder.getArity() >= theOutputOrder.getArity();

        switch (theInputOrder.getArity()) {
            case 1:
                return (Comparator<T>) IndexComparators.Unary.FIRST_NOC;
            case 2:
                return (Comparator<T>) IndexComparators.BinaryPartial.get(theOutputOrder);
            case 3:
                return (Comparator<T>) IndexComparators.QuadsPartial.get(theOutputOrder);
            default:
                throw new IllegalArgumentException("Streaming grouping is not supported based on " + theInputOrder);
        }
    }

    /**
     * Shared null-tolerant instance; a null order tests false rather than throwing.
     */
    private static final Predicate<IndexOrder> IS_TERNARY = theIndexOrder -> theIndexOrder != null && theIndexOrder.isTernary();

    public static Predicate<IndexOrder> isTernary() {
        return IS_TERNARY;
    }

    /**
     * Orders by ascending arity; Ints.compare avoids the overflow risk of subtracting the two
     * values.
     */
    private static final Comparator<IndexOrder> ARITY_COMPARATOR = (theFirst, theSecond) -> Ints.compare(theFirst.getArity(), theSecond.getArity());

    public static Comparator<IndexOrder> getArityBasedComparator() {
        return ARITY_COMPARATOR;
    }
    /**
     * If <tt>theIterator</tt> is null, this call {@code ifNotAvailable} to get the iterator (instead of
     * throwing an exception)
     *
     * @param theIterator
     * @param theIfNotAvailable
     *
     * @return
     */
    public static <T extends SupportsContext> SkippingIterator<T> selectIterator(SkippingIterator<T> theIterator, Supplier<SkippingIterator<T>> theIfNotAvailable) {
        // The supplier is only invoked when theIterator is null, so building the fallback costs
        // nothing when an iterator is already present.
        return (theIterator != null) ? theIterator : theIfNotAvailable.get();
    }

    /**
     * If {@code theCheck} predicate matches {@code theOrder}, make the selected it context first.
     *
     * @param theOrder the order to check
     * @param theCheck the check
     *
     * @return theOrder if the check does not match, otherwise the context first form of theOrder
     */
    public static IndexOrder makeContextFirstIf(IndexOrder theOrder, Predicate<IndexOrder> theCheck) {
        // theCheck is evaluated once; a non-matching order is returned unchanged.
        return theCheck.test(theOrder)
               ? makeContextFirst(theOrder)
               : theOrder;
    }
    
    /**
     * Convert to a context first order (if it hasn't a context, return a matching order with a wildcard context first)
     *
     * @param theOrder the order
     *
     * @return theOrder if it is context first, otherwise a matching order with context first
     */
    public static IndexOrder makeContextFirst(IndexOrder theOrder) {
        // Three steps: an order that is already context-first is returned as is, an order holding
        // a context is flipped, and only no-context orders reach the table below.
        if (theOrder.isContextFirst()) {
            return theOrder;
        }
        
        if (theOrder.hasContext()) {
            return theOrder.flipContext();
        }

        // Each _NOC order maps to the form with the same letter prefix; any other order without
        // context reaches the default and throws IllegalArgumentException.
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

    /**
     * Based on a base index order, convert it to a matching order that has a context.
     *
     * @param theIndex the index
     * @param theOrder the reference order
     *
     * @return the order with an equivalent prefix
     */
    static IndexOrder selectWithContext(IndexReader theIndex, IndexOrder theOrder) {
        // Each _NOC order is swapped for the C-suffixed order with the same prefix, and
        // selectOrder then returns that order, its context flip, or null if the reader holds
        // neither.
        switch (theOrder) {
            case SP_NOC:
                return selectOrder(theIndex, IndexOrder.SPC);
            case SO_NOC:
                return selectOrder(theIndex, IndexOrder.SOC);
            case PS_NOC:
                return selectOrder(theIndex, IndexOrder.PSC);
            case PO_NOC:
                return selectOrder(theIndex, IndexOrder.POC);
            case OS_NOC:
                return selectOrder(theIndex, IndexOrder.OSC);
            case OP_NOC:
                return selectOrder(theIndex, IndexOrder.OPC);
            case S_NOC:
                return selectOrder(theIndex, IndexOrder.SC);
            case P_NOC:
                return selectOrder(theIndex, IndexOrder.PC);
            case O_NOC:
                return selectOrder(theIndex, IndexOrder.OC);
            default:
                // An order that already has a context is resolved as is; only the remaining
                // no-context orders throw.
                if (theOrder.hasContext()) {
                    return selectOrder(theIndex, theOrder);
                }

                throw new IllegalArgumentException("Unexpected no-context index order: " + theOrder);
        }
    }
    
    /**
     * Return the binary prefix for the requested order
     *
     * @param theOrder the order
     *
     * @return null if there is no prefix, or the corresponding prefix
     */
    public static IndexOrder getBinaryPrefix(IndexOrder theOrder) {
        // Gives the two-position order sharing the first two letters. Ternary orders without a C
        // map to the plain pair (SPO to SP), while C-suffixed triples and pairs map to the _NOC
        // pair (SPOC and SPC to SP_NOC). All other orders, including unary ones, give null.
        switch (theOrder) {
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
            default:
                return null;
        }
    }

    /**
     * Return the unary prefix for the requested order
     *
     * @param theOrder
     *
     * @return null if there is no prefix, or the corresponding prefix
     */
    public static IndexOrder getUnaryPrefix(IndexOrder theOrder) {
        // Gives the single-position order sharing the first letter, following the same split:
        // orders without a C map to S, P or O, and C-suffixed orders map to S_NOC, P_NOC or O_NOC.
        // Orders not listed, such as the _NOC forms, give null.
        switch (theOrder) {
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
            default:
                return null;
        }
    }
}
