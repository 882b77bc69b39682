package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.SolutionTable;

/**
 * A factory that can be used to produce new SolutionTableBuilder objects, and optionally be serialized
 * @param <B> The kind of solution table builder produced
 */
public interface SerializableSolutionTableBuilderFactory<B extends SolutionTable.SolutionTableBuilder> extends SolutionTable.SolutionTableBuilderFactory<B> {
    /**
     * The serializer for this solution table builder.
     * @return A serializer for serializing solution table builders
     */
    public SolutionTableBuilderSerializer getSerializer();
}
