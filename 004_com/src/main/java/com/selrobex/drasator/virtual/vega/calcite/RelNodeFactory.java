/*
 * Copies a Calcite logical plan into the cluster given at construction by rebuilding each
 * supported node type around copies of its inputs. copyRelNode recurses through a node's inputs,
 * checks their count with the private helpers, and records every result in a digest-keyed map. The
 * map is never cleared, so a subtree whose digest was already seen, in this call or an earlier
 * call on the same factory, resolves to the one copy made before. A node of any class not handled
 * here throws IllegalStateException.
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

public class RelNodeFactory {
    private final RelOptCluster mCluster;

    /**
     * Keyed by digest rather than by identity, so two distinct nodes with equal digests share a
     * single copy for the lifetime of this factory.
     */
    Map<String, RelNode> mapped = new HashMap<>();

    public RelNodeFactory(RelOptCluster theCluster) {
        mCluster = theCluster;
    }

    public RelNode copyRelNode(RelNode theRelNode) {
        // A cache hit returns before any input is touched, which also makes shared subtrees in a
        // DAG come out as shared copies.
        RelNode copy = mapped.get(theRelNode.getDigest());
        if (copy != null) {
            return copy;
        }
        // Lists.transform is a lazy view, so children are copied only when a helper reads the
        // list. Each read re-runs copyRelNode, and the digest cache then hands back the same
        // object. Node types whose branch never reads inputs never copy children.
        List<RelNode> inputs = Lists.transform(theRelNode.getInputs(), this::copyRelNode);
        RelNode result;
        if (theRelNode instanceof LogicalProject) {
            LogicalProject node = (LogicalProject) theRelNode;
            result = new LogicalProject(mCluster,
                    node.getTraitSet(),
                    getSingleInput(node, inputs),
                    node.getProjects(),
                    node.getRowType());
        } else if (theRelNode instanceof JdbcTableScan) {
            // A scan must arrive with no inputs. Its own copy method receives the empty list and
            // the target cluster.
            result = ((JdbcTableScan) theRelNode).copy(getEmptyInputs(theRelNode, inputs), mCluster);
        } else if (theRelNode instanceof LogicalTableScan) {
            LogicalTableScan node = (LogicalTableScan) theRelNode;
            // Only the cluster is replaced. The traits and the table reference are reused from the
            // original.
            result = new LogicalTableScan(mCluster, node.getTraitSet(), node.getTable());
        } else if (theRelNode instanceof LogicalJoin) {
            LogicalJoin node = (LogicalJoin) theRelNode;
            // The left and right inputs come from positions 0 and 1 of the copied inputs, and
            // there must be exactly two. Condition, join type and variables are carried over
            // unchanged.
            result = new LogicalJoin(mCluster,
                    node.getTraitSet(),
                    getLeftInput(node, inputs),
                    getRightInput(node, inputs),
                    node.getCondition(),
                    node.getVariablesSet(),
                    node.getJoinType(),
                    node.isSemiJoinDone(),
                    ImmutableList.copyOf(node.getSystemFieldList()));
        } else if (theRelNode instanceof LogicalFilter) {
            LogicalFilter node = (LogicalFilter) theRelNode;
            result = new LogicalFilter(mCluster,
                    node.getTraitSet(),
                    getSingleInput(node, inputs),
                    node.getCondition(),
                    ImmutableSet.copyOf(node.getVariablesSet()));
        } else if (theRelNode instanceof LogicalAggregate) {
            LogicalAggregate node = (LogicalAggregate) theRelNode;
            // Only the input and the cluster change. Group sets and aggregate calls are reused as
            // they are.
            result = new LogicalAggregate(mCluster,
                    node.getTraitSet(),
                    getSingleInput(node, inputs),
                    node.indicator,
                    node.getGroupSet(),
                    node.getGroupSets(),
                    node.getAggCallList());
        } else if (theRelNode instanceof LogicalUnion) {
            LogicalUnion node = (LogicalUnion) theRelNode;
            // The number of copied inputs must match the original union's input count, whatever
            // that count is.
            result = new LogicalUnion(mCluster,
                    node.getTraitSet(),
                    getMultipleInputs(node, inputs),
                    node.all);
        } else if (theRelNode instanceof LogicalValues) {
            LogicalValues node = (LogicalValues) theRelNode;
            result = new LogicalValues(mCluster,
                    node.getTraitSet(),
                    node.getRowType(),
                    node.tuples);
        } else if (theRelNode instanceof LogicalSort) {
            LogicalSort node = (LogicalSort) theRelNode;
            // LogicalSort.create takes its cluster from the copied input rather than from
            // mCluster, and derives traits itself instead of reusing the original's trait set.
            result = LogicalSort.create(getSingleInput(node, inputs), node.getCollation(), node.offset, node.fetch);
        } else if (theRelNode instanceof UnwoundRel) {
            UnwoundRel node = (UnwoundRel) theRelNode;
            // Built entirely from the source node's stored properties, so its input list is never
            // read.
            result = new UnwoundRel(mCluster,
                    node.typeFactory,
                    node.getCollectionName(),
                    node.getRowCount(),
                    node.getUnwoundArrays(),
                    node.getKey(),
                    node.getProjection());
        } else {
            throw new IllegalStateException("Unexpected RelNode class: " + theRelNode.getClass().getSimpleName());
        }

        // Stored under the original's digest, so any later node with the same digest reuses this
        // result.
        mapped.put(theRelNode.getDigest(), result);
        return result;
    }

    private static RelNode getLeftInput(final BiRel theBiRel, List<RelNode> theInputs) {
        return getSingleInput(theBiRel, theInputs, 2, 0);
    }

    private static RelNode getRightInput(final BiRel theBiRel, List<RelNode> theInputs) {
        return getSingleInput(theBiRel, theInputs, 2, 1);
    }

    private static RelNode getSingleInput(final RelNode theNode, List<RelNode> theInputs) {
        return getSingleInput(theNode, theInputs, 1, 0);
    }

    private static List<RelNode> getMultipleInputs(final SetOp theNode, List<RelNode> theInputs) {
        return getMultipleInputs(theNode, theInputs, theNode.getInputs().size());
    }

    private static List<RelNode> getEmptyInputs(final RelNode theNode, List<RelNode> theInputs) {
        if (!theInputs.isEmpty()) {
            throw new IllegalArgumentException("Expected 0 inputs for query plan node: " + theNode + " Found " + theInputs.size());
        }
        return theInputs;
    }

    /**
     * Rejects a wrong input count before indexing. For example, a join with 2 copied inputs and
     * index 1 returns the right input, while a filter with 2 inputs fails the expected-size-1
     * check.
     */
    private static RelNode getSingleInput(final RelNode theNode,
                                          final List<RelNode> theInputs,
                                          final int theExpectedSize,
                                          final int theIndex) {
        if (theInputs.size() != theExpectedSize) {
            throw new IllegalArgumentException("Expected " + theExpectedSize + " inputs for query plan node: " + theNode + " Found " + theInputs.size());
        }
        return theInputs.get(theIndex);
    }

    private static List<RelNode> getMultipleInputs(final RelNode theNode, final List<RelNode> theInputs, final int theExpectedSize) {
        if (theInputs.size() != theExpectedSize) {
            throw new IllegalArgumentException("Expected " + theExpectedSize + " inputs for query plan node: " + theNode + " Found " + theInputs.size());
        }
        return theInputs;
    }
}
