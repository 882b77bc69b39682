/*
 * Defines each index layout as a list of dependency groups, each headed by a ternary order with
 * its optional binary, unary and context orders. The constructor flattens every group into one
 * enum set, so getOrders and contains see all orders from all groups, while getGroups keeps the
 * groups in their written order. Every strategy must reach IndexOrder.C through at least one
 * group, or enum initialization fails.
 */
package com.selrobex.drasator.index;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

public enum IndexStrategy {

    /**
     * Standard 6-index strategy
     */
    FULL_TRIPLES(
            new IndexOrderDependency(IndexOrder.SPO, IndexOrder.SP, IndexOrder.S, IndexOrder.C),
            new IndexOrderDependency(IndexOrder.POS, IndexOrder.PO, IndexOrder.P),
            new IndexOrderDependency(IndexOrder.OSP, IndexOrder.OS, IndexOrder.O),
            new IndexOrderDependency(IndexOrder.PSO, IndexOrder.PS),
            new IndexOrderDependency(IndexOrder.SOP, IndexOrder.SO),
            new IndexOrderDependency(IndexOrder.OPS, IndexOrder.OP)),

    /**
     * index only whole database triples ({@link IndexOrder#SPO}, {@link IndexOrder#POS}, {@link IndexOrder#OSP} and {@link IndexOrder#PSO})
     */
    TRIPLES(
            new IndexOrderDependency(IndexOrder.SPO, IndexOrder.S, IndexOrder.C),
            new IndexOrderDependency(IndexOrder.POS, IndexOrder.PO, IndexOrder.P),
            new IndexOrderDependency(IndexOrder.OSP, IndexOrder.OS, IndexOrder.O),
            new IndexOrderDependency(IndexOrder.PSO, IndexOrder.PS)),


    /**
     * Complete quad/triple strategy; equivalent to {@link #FULL_TRIPLES} plus named-graph quads
     */
    FULL_QUADS(
            new IndexOrderDependency(IndexOrder.SPO, IndexOrder.SP, IndexOrder.S, IndexOrder.C),
            new IndexOrderDependency(IndexOrder.POS, IndexOrder.PO, IndexOrder.P),
            new IndexOrderDependency(IndexOrder.OSP, IndexOrder.OS, IndexOrder.O),
            new IndexOrderDependency(IndexOrder.PSO, IndexOrder.PS),
            new IndexOrderDependency(IndexOrder.SOP, IndexOrder.SO),
            new IndexOrderDependency(IndexOrder.OPS, IndexOrder.OP),
            new IndexOrderDependency(IndexOrder.SPOC, IndexOrder.SPC, IndexOrder.SC, IndexOrder.C),
            new IndexOrderDependency(IndexOrder.POSC, IndexOrder.POC, IndexOrder.PC),
            new IndexOrderDependency(IndexOrder.OSPC, IndexOrder.OSC, IndexOrder.OC),
            new IndexOrderDependency(IndexOrder.SOPC, IndexOrder.SOC),
            new IndexOrderDependency(IndexOrder.PSOC, IndexOrder.PSC),
            new IndexOrderDependency(IndexOrder.OPSC, IndexOrder.OPC)),

    /**
     * Triples/quads strategy; whole database triple indexes plus named-graph quad indexes ({@link IndexOrder#SPOC},
     * {@link IndexOrder#POSC}, {@link IndexOrder#OSPC} and {@link IndexOrder#PSOC})
     */
    QUADS(
            new IndexOrderDependency(IndexOrder.SPO, IndexOrder.SC, IndexOrder.C),
            new IndexOrderDependency(IndexOrder.POS, IndexOrder.POC, IndexOrder.PC),
            new IndexOrderDependency(IndexOrder.OSP, IndexOrder.OSC, IndexOrder.OC),
            new IndexOrderDependency(IndexOrder.PSO, IndexOrder.PSC),
            new IndexOrderDependency(IndexOrder.SPOC),
            new IndexOrderDependency(IndexOrder.POSC),
            new IndexOrderDependency(IndexOrder.OSPC),
            new IndexOrderDependency(IndexOrder.PSOC));


    /**
     * Groups in the order they are declared in the constant, one per ternary order.
     */
    private final ImmutableList<IndexOrderDependency> mGroups;
    /**
     * Union of every non-null order across all groups. Orders shared between groups appear once,
     * such as C in both the SPO and SPOC groups of FULL_QUADS. Example: TRIPLES yields 11 orders:
     * SPO, S, C, POS, PO, P, OSP, OS, O, PSO, PS.
     */
    private final ImmutableSet<IndexOrder> mOrders;

    IndexStrategy(IndexOrderDependency... theGroups) {
        mGroups = ImmutableList.copyOf(theGroups);
        // A hash set is used because the group getters can return null, which this set accepts.
        final Set<IndexOrder> aOrders = Sets.newHashSet();
        for (IndexOrderDependency aGroup : theGroups) {
            aOrders.add(aGroup.ternary());
            aOrders.add(aGroup.binary());
            aOrders.add(aGroup.unary());
            aOrders.add(aGroup.context());
        }
        // Groups without a binary, unary or context order add null above, and Guava's
        // immutableEnumSet rejects null elements.
        aOrders.remove(null);
        // Ties the strategy to the context-only index. A constant without it throws here while the
        // enum is being initialized.
        Preconditions.checkArgument(aOrders.contains(IndexOrder.C), "IndexOrder.C should be included");
        // The resulting set iterates in enum ordinal order, not group order.
        mOrders = Sets.immutableEnumSet(aOrders);
    }

    public ImmutableSet<IndexOrder> getOrders() {
        return mOrders;
    }

    public ImmutableList<IndexOrderDependency> getGroups() {
        return mGroups;
    }

    /**
     * Also true for binary, unary and context orders of any group, not only the ternary heads.
     */
    public boolean contains(IndexOrder theOrder) {
        return mOrders.contains(theOrder);
    }
}
