/*
 * Keeps at most one index per order in an EnumMap and returns them by order through unchecked
 * casts. Adding under an existing order replaces the stored index. The context index is created on
 * first request by createContextIndex; if that fails or yields null, a view over the SPO ternary
 * index is used instead.
 */
package com.selrobex.drasator.index;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIndexGroup <T extends TernaryIndex, B extends BinaryIndex, U extends UnaryIndex, C extends ContextIndex> implements IndexGroup {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndexGroup.class);
    
    /**
     * EnumMap iterates in enum declaration order, so getOrders and getIndexes follow it.
     */
    private final EnumMap<IndexOrder, NaryIndex<?>> mIndexes = Maps.newEnumMap(IndexOrder.class);

    protected AbstractIndexGroup() {
    }
    
    protected void add(NaryIndex<?> theIndex) {
        mIndexes.put(theIndex.order(), theIndex);
    }

    protected void addAll(Iterable<? extends NaryIndex<?>> theIndexes) {
        for (NaryIndex<?> aIndex : theIndexes) {
            mIndexes.put(aIndex.order(), aIndex);
        }
    }

    protected void removeAll() {
        mIndexes.clear();
    }

    /**
     * Returns null when the order has no index.
     */
    @Override
    public T getTernaryIndex(IndexOrder theOrder) {
        return (T) mIndexes.get(theOrder);
    }

    @Override
    public B getBinaryIndex(IndexOrder theOrder) {
        return (B) mIndexes.get(theOrder);
    }
    
    @Override
    public U getUnaryIndex(IndexOrder theOrder) {
        return (U) mIndexes.get(theOrder);
    }

    @Override
    public C getContextIndex() {
        C aCxtIndex = (C) mIndexes.get(IndexOrder.C);

        if (aCxtIndex == null) {
            try {
                aCxtIndex = createContextIndex();
            }
            catch (IOException | IndexException e) {
                LOGGER.warn("Error creating the context index, compute it on demand", e);
            }

            // The fallback is cached like a real index, so later calls return it and getOrders
            // includes C.
            if (aCxtIndex == null) {
                aCxtIndex = (C) new TernaryBackedContextIndex(getTernaryIndex(IndexOrder.SPO));
            }

            add(aCxtIndex);
        }

        return aCxtIndex;
    }

    /**
     * A live key view that grows as indexes are added.
     */
    @Override
    public Set<IndexOrder> getOrders() {
        return mIndexes.keySet();
    }

    protected Collection<? extends NaryIndex<?>> getIndexes() {
        return mIndexes.values();
    }

    /**
     * The default null selects the ternary-backed fallback.
     */
    protected C createContextIndex() throws IndexException, IOException {
        return null;
    }
}
