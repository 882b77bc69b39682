package com.selrobex.drasator.index;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
* A collection of index strategies for a data set.
*
*/
public enum IndexStrategy {
	/** The full suite of six "triple" indexes plus canonical "quad" indexes. */
	@Deprecated(since="12.0")
	FULL_QUADS(
		new IndexOrderDependency(IndexOrder.SPO, IndexOrder.SP, IndexOrder.S, IndexOrder.C),
		new IndexOrderDependency(IndexOrder.POS, IndexOrder.PO, IndexOrder.P),
		new IndexOrderDependency(IndexOrder.OSP, IndexOrder.OS, IndexOrder.O),
		new IndexOrderDependency(IndexOrder.PSO, IndexOrder.PS),
		new IndexOrderDependency(IndexOrder.SOP, IndexOrder.SO),
		new IndexOrderDependency(IndexOrder.OPS, IndexOrder.OP),
		new IndexOrderDependency(IndexOrder.SPOC, IndexOrder.SPC, IndexOrder.SC),
		new IndexOrderDependency(IndexOrder.PSOC, IndexOrder.PSC),
		new IndexOrderDependency(IndexOrder.POSC, IndexOrder.POC, IndexOrder.PC),
		new IndexOrderDependency(IndexOrder.OPSC, IndexOrder.OPC),
		new IndexOrderDependency(IndexOrder.OSPC, IndexOrder.OSC, IndexOrder.OC),
		new IndexOrderDependency(IndexOrder.SOPC, IndexOrder.SOC)),
	/** A selected subset of index orders. */
	@Deprecated(since="12.0")
	QUADS(new IndexOrderDependency(IndexOrder.SPO, IndexOrder.SC, IndexOrder.C),
        new IndexOrderDependency(IndexOrder.POS, IndexOrder.POC, IndexOrder.PC),
        new IndexOrderDependency(IndexOrder.OSP, IndexOrder.OC),
        new IndexOrderDependency(IndexOrder.PSO, IndexOrder.PSC),
        new IndexOrderDependency(IndexOrder.SPOC),
        new IndexOrderDependency(IndexOrder.POSC),
        new IndexOrderDependency(IndexOrder.OSPC),
        new IndexOrderDependency(IndexOrder.PSOC)),
	/** A minimal collection of indexes. */
	@Deprecated(since="12.0")
	REDUCED_QUADS(new IndexOrderDependency(IndexOrder.SPO, IndexOrder.C),
        new IndexOrderDependency(IndexOrder.POS),
        new IndexOrderDependency(IndexOrder.OSP),
        new IndexOrderDependency(IndexOrder.PSO),
        new IndexOrderDependency(IndexOrder.SPOC),
        new IndexOrderDependency(IndexOrder.POSC),
        new IndexOrderDependency(IndexOrder.OSPC),
        new IndexOrderDependency(IndexOrder.PSOC)),
    /** The full suite of six "triple" indexes plus canonical "quad" indexes, but no aggregates. */
    FULL_QUADS_NO_AGG(
		new IndexOrderDependency(IndexOrder.SPO),
		new IndexOrderDependency(IndexOrder.POS),
		new IndexOrderDependency(IndexOrder.OSP),
		new IndexOrderDependency(IndexOrder.PSO),
		new IndexOrderDependency(IndexOrder.SOP),
		new IndexOrderDependency(IndexOrder.OPS),
		new IndexOrderDependency(IndexOrder.SPOC),
		new IndexOrderDependency(IndexOrder.PSOC),
		new IndexOrderDependency(IndexOrder.POSC),
		new IndexOrderDependency(IndexOrder.OPSC),
		new IndexOrderDependency(IndexOrder.OSPC),
		new IndexOrderDependency(IndexOrder.SOPC)),
	/**
	 * Four context-first ternary orders and their context-last counterparts, with no binary, unary
	 * or C index.
	 */
	NO_AGGREGATE_INDEXES(new IndexOrderDependency(IndexOrder.SPO),
        new IndexOrderDependency(IndexOrder.POS),
        new IndexOrderDependency(IndexOrder.OSP),
        new IndexOrderDependency(IndexOrder.PSO),
        new IndexOrderDependency(IndexOrder.SPOC),
        new IndexOrderDependency(IndexOrder.POSC),
        new IndexOrderDependency(IndexOrder.OSPC),
        new IndexOrderDependency(IndexOrder.PSOC));

	/**
	 * Kept in declaration order.
	 */
	private final ImmutableList<IndexOrderDependency> mGroups;

	private final ImmutableSet<IndexOrder> mOrders;

	/**
	 * Groups are built while this enum initializes, so an invalid grouping throws there and the
	 * class fails to load.
	 */
	IndexStrategy(final IndexOrderDependency... theGroups) {
	    mGroups = ImmutableList.copyOf(theGroups);

	    // An order listed in several groups appears once.
	    Set<IndexOrder> aOrders = Sets.newHashSet();
        for (IndexOrderDependency aGroup : theGroups) {
            aOrders.add(aGroup.ternary());
            aOrders.add(aGroup.binary());
            aOrders.add(aGroup.unary());
            aOrders.add(aGroup.context());
        }
        // Absent slots add null, which has to be removed before building the enum set, since an
        // enum set cannot hold null.
        aOrders.remove(null);

        // Iterates in IndexOrder declaration order, not in group order.
        mOrders = Sets.immutableEnumSet(aOrders);
	}

	/**
	 * Return the index orders needed to support this IndexStrategy.
	 */
	public ImmutableSet<IndexOrder> getOrders() {
		return mOrders;
	}

	public ImmutableList<IndexOrderDependency> getGroups() {
		return mGroups;
	}

	/**
	 * Return true if the provided IndexOrder is part of this IndexStrategy
	 */
	public boolean contains(final IndexOrder theOrder) {
		return mOrders.contains(theOrder);
	}

}
