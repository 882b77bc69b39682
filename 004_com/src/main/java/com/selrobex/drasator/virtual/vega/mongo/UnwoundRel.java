package com.selrobex.drasator.virtual.vega.mongo;

import java.util.List;
import java.util.Set;

import com.selrobex.common.base.Pair;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;

/**
 * The rows of a MongoDB collection with some of its arrays unwound (one row per array element, as
 * <code>$unwind</code> gives them) and some of its paths projected as columns. A leaf of the plans that the MongoDB
 * translator builds; the query converter turns it into the aggregation pipeline.
 */
public class UnwoundRel extends AbstractRelNode {

    public final RelDataTypeFactory typeFactory;

    private final String mCollectionName;

    private final double mRowCount;

    private final ImmutableSet<PathRef> mUnwoundArrays;

    private final ImmutableSet<Set<PathRef>> mKeys;

    private final ImmutableList<Pair<PathRef, String>> mProjection;

    /**
     * @param theRowCount      the estimated number of rows
     * @param theUnwoundArrays the arrays that are unwound
     * @param theKeys          the sets of paths whose values identify a row; empty when none is known
     * @param theProjection    the columns: each a path and the name of its column
     */
    public UnwoundRel(RelOptCluster theCluster, RelDataTypeFactory theTypeFactory, String theCollectionName, double theRowCount,
                      Set<PathRef> theUnwoundArrays, Set<? extends Set<PathRef>> theKeys, List<Pair<PathRef, String>> theProjection) {
        super(theCluster, theCluster.traitSetOf(Convention.NONE));
        typeFactory = theTypeFactory;
        mCollectionName = theCollectionName;
        mRowCount = theRowCount;
        mUnwoundArrays = ImmutableSet.copyOf(theUnwoundArrays);
        mKeys = ImmutableSet.copyOf(theKeys);
        mProjection = ImmutableList.copyOf(theProjection);
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    public double getRowCount() {
        return mRowCount;
    }

    public ImmutableSet<PathRef> getUnwoundArrays() {
        return mUnwoundArrays;
    }

    public Set<Set<PathRef>> getKeys() {
        return mKeys;
    }

    public List<Pair<PathRef, String>> getProjection() {
        return mProjection;
    }

    @Override
    protected RelDataType deriveRowType() {
        final RelDataTypeFactory.Builder aBuilder = typeFactory.builder();
        for (Pair<PathRef, String> aColumn : mProjection) {
            aBuilder.add(aColumn.second, aColumn.first.getType());
        }
        return aBuilder.uniquify().build();
    }

    @Override
    public double estimateRowCount(RelMetadataQuery theQuery) {
        return mRowCount;
    }

    @Override
    public RelNode copy(RelTraitSet theTraitSet, List<RelNode> theInputs) {
        // a leaf without state that changes: the copy is the node itself
        assert theInputs.isEmpty();
        return this;
    }

    @Override
    public RelWriter explainTerms(RelWriter thePw) {
        return super.explainTerms(thePw)
                    .item("collection", mCollectionName)
                    .item("unwound", mUnwoundArrays)
                    .item("keys", mKeys)
                    .item("projection", mProjection);
    }
}
