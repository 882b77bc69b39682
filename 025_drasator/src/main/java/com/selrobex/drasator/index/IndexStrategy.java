package com.selrobex.drasator.index;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import static com.selrobex.drasator.index.IndexOrder.*;

/**
 * <p>
 * An enumeration of the possible index strategies to use
 * </p>
 */
public enum IndexStrategy {

    /**
     * Full triple indexes
     */
    FULL_TRIPLES(SPO, SOP, PSO, POS, OSP, OPS,
                 SP, SO, PS, PO, OS, OP,
                 S, P, O),
    /**
     * Minimal triple indexes
     */
    TRIPLES(SPO, PSO, POS, OSP,
            PS, PO, OS,
            S, P, O),
    /**
     * Full quad indexes
     */
    FULL_QUADS(SPO, SOP, PSO, POS, OSP, OPS,
              SP, SO, PS, PO, OS, OP,
              S, P, O,
              SPOC, SOPC, PSOC, POSC, OSPC, OPSC,
              SPC, SOC, PSC, POC, OSC, OPC,
              SC, PC, OC),
    /**
     * Minimal quad indexes
     */
    QUADS(SPO, PSO, POS, OSP,
          SPOC, PSOC, POSC, OSPC,
          PSC, POC, OSC,
          SC, PC, OC);


    /**
     * Fixed per constant at construction and never reassigned.
     */
    private ImmutableSet<IndexOrder> mOrders;

    private IndexStrategy(IndexOrder... theRest) {
        // C is always added, so every strategy contains the C order even though none lists it. The
        // enum set iterates in IndexOrder declaration order and ignores duplicates.
        mOrders = Sets.immutableEnumSet(IndexOrder.C, theRest);
    }

    /**
     * Return all of the currently configured index orders
     */
    public ImmutableSet<IndexOrder> getOrders() {
        // Returns the same immutable set each time, so callers cannot change a strategy's orders.
        return mOrders;
    }

    /**
     * Returns {@code true} if the given index order is configured
     */
    public boolean contains(IndexOrder theOrder) {
        return mOrders.contains(theOrder);
    }
}
