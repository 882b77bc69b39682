/*
 * Rebuilds a RelNode tree against another RelOptCluster. copyRelNode copies the inputs first and
 * then recreates the node with the same traits, expressions and row data, choosing the constructor
 * by node class. Supported classes are the listed logical nodes, JdbcTableScan and UnwoundRel; any
 * other class throws. Copies are cached by digest, so subtrees with the same digest share one
 * copy, including across later calls on the same factory. The private helpers check that the
 * number of copied inputs fits the node kind before indexing into it.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.mongo.UnwoundRel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.BiRel;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.logical.LogicalValues;

/**
 * Copies RelNodes with a new cluster
 */
public class RelNodeFactory {

    /**
     * Target cluster given to every rebuilt node except LogicalSort, which takes the cluster from
     * its copied input.
     */
    private final RelOptCluster mCluster;

    /**
     * Digest-keyed cache of copies, shared by all calls on this factory.
     */
    Map<String, RelNode> mapped = new HashMap<>();

    public RelNodeFactory(RelOptCluster theCluster) {
        this.mCluster = theCluster;
    }

    public RelNode copyRelNode(RelNode theRelNode) {

        // Do not recreate an already created node
        RelNode aCopy = mapped.get(theRelNode.getDigest());
        if (aCopy != null){
            return aCopy;
        }

        // Recurse on the inputs
        List<RelNode> aInputs = Lists.transform(theRelNode.getInputs(), this::copyRelNode);

        // The instanceof branches are tested in order, and the first match wins.
        if (theRelNode instanceof LogicalProject) {
            // create a new LogicalProject with the cluster
            final LogicalProject n = (LogicalProject)theRelNode;
            aCopy = new LogicalProject(this.mCluster,
                    n.getTraitSet(),
                    getSingleInput(n, aInputs),
                    n.getProjects(),
                    n.getRowType());
        }
        else if (theRelNode instanceof JdbcTableScan) {
            // create a new JdbcTableScan with the cluster
            aCopy = ((JdbcTableScan)theRelNode).copy(getEmptyInputs(theRelNode, aInputs), mCluster);
        }
        else if (theRelNode instanceof LogicalTableScan) {
            // create a new LogicalTableScan with the cluster
            final LogicalTableScan n = (LogicalTableScan)theRelNode;
            aCopy = new LogicalTableScan(this.mCluster,
                    n.getTraitSet(),
                    n.getTable());
        }
        else if (theRelNode instanceof LogicalJoin) {
            // create a new LogicalJoin with the cluster
            final LogicalJoin n = (LogicalJoin)theRelNode;
            aCopy = new LogicalJoin(this.mCluster,
                    n.getTraitSet(),
                    getLeftInput(n, aInputs),
                    getRightInput(n, aInputs),
                    n.getCondition(),
                    n.getVariablesSet(),
                    n.getJoinType(),
                    n.isSemiJoinDone(),
                    ImmutableList.copyOf(n.getSystemFieldList()));
        }
        else if (theRelNode instanceof LogicalFilter) {
            // create a new LogicalFilter with the cluster
            final LogicalFilter n = (LogicalFilter)theRelNode;
            aCopy = new LogicalFilter(mCluster,
                    n.getTraitSet(),
                    getSingleInput(n, aInputs),
                    n.getCondition(),
                    ImmutableSet.copyOf(n.getVariablesSet()));
        }
        else if (theRelNode instanceof LogicalAggregate) {
            // create a new LogicalAggregate with the cluster
            final LogicalAggregate n = (LogicalAggregate)theRelNode;
            // The indicator argument is always passed as false; group sets and aggregate calls are
            // reused as they are.
            aCopy = new LogicalAggregate(this.mCluster,
                    n.getTraitSet(),
                    getSingleInput(n, aInputs),
                    false, // indicator
                    n.getGroupSet(),
                    n.getGroupSets(),
                    n.getAggCallList());
        }
        else if (theRelNode instanceof LogicalUnion) {
            // create a new LogicalUnion with the cluster
            final LogicalUnion n = (LogicalUnion)theRelNode;
            aCopy = new LogicalUnion(this.mCluster,
                    n.getTraitSet(),
                    getMultipleInputs(n, aInputs),
                    n.all);
        }
        else if (theRelNode instanceof LogicalValues) {
            // create a new LogicalValues with the cluster
            final LogicalValues n = (LogicalValues)theRelNode;
            aCopy =  new LogicalValues(mCluster,
                    n.getTraitSet(),
                    n.getRowType(),
                    n.tuples);
        }
        else if (theRelNode instanceof LogicalSort) {
            // create a new LogicalSort with the cluster
            final LogicalSort n = (LogicalSort)theRelNode;
            // The factory method derives traits from the copied input instead of reusing the old
            // trait set.
            aCopy = LogicalSort.create(getSingleInput(n, aInputs),
                    n.getCollation(),
                    n.offset,
                    n.fetch);
        }
        else if (theRelNode instanceof UnwoundRel) {
            final UnwoundRel n = (UnwoundRel) theRelNode;
            aCopy = new UnwoundRel(this.mCluster,
                    n.typeFactory,
                    n.getCollectionName(),
                    n.getRowCount(),
                    n.getUnwoundArrays(),
                    n.getKeys(),
                    n.getProjection());
        }
        else {
            // Unsupported node classes fail fast, so no partial copy is cached.
            throw new IllegalStateException("Unexpected RelNode class: " + theRelNode.getClass().getSimpleName());
        }

        // Cached only after a successful build, keyed by the original node's digest.
        mapped.put(theRelNode.getDigest(), aCopy);

        return aCopy;
    }

    private static RelNode getLeftInput(final BiRel theBiRel, final List<RelNode> theInputs) {
        return getSingleInput(theBiRel, theInputs, 2, 0);
    }

    private static RelNode getRightInput(final BiRel theBiRel, final List<RelNode> theInputs) {
        return getSingleInput(theBiRel, theInputs, 2, 1);
    }

    private static RelNode getSingleInput(final RelNode theNode, final List<RelNode> theInputs) {
        return getSingleInput(theNode, theInputs, 1, 0);
    }

    private static List<RelNode> getMultipleInputs(final SetOp theNode, final List<RelNode> theInputs) {
        // The expected count is the original node's input count, so copying never changes a
        // union's arity.
        return getMultipleInputs(theNode, theInputs, theNode.getInputs().size());
    }

    private static List<RelNode> getEmptyInputs(final RelNode theNode, final List<RelNode> theInputs) {
        if (!theInputs.isEmpty()) {
            throw new IllegalArgumentException("Expected 0 inputs " + "for query plan node: " + theNode + " Found " + theInputs.size());
        }
        return theInputs;
    }

    /**
     * Throws IllegalArgumentException if the count differs; for example, a Join with 3 copied
     * inputs fails before either side is read.
     */
    private static RelNode getSingleInput(final RelNode theNode, final List<RelNode> theInputs, int theExpectedSize, int theIndex) {
        if (theInputs.size() != theExpectedSize) {
            throw new IllegalArgumentException("Expected " + theExpectedSize + " inputs for query plan node: " + theNode + " Found " + theInputs.size());
        }
        return theInputs.get(theIndex);
    }

    private static List<RelNode> getMultipleInputs(final RelNode theNode, final List<RelNode> theInputs, int theExpectedSize) {
        if (theInputs.size() != theExpectedSize) {
            throw new IllegalArgumentException("Expected " + theExpectedSize + " inputs for " + "query plan node: " + theNode + " Found " + theInputs.size());
        }
        return theInputs;
    }
}
