/*
 * Removes a redundant table from an inner equi-join when the same table appears on both sides and
 * the join columns cover one of its unique keys. buildMinimalInnerJoin checks the shape of both
 * sides, and JoinInput finds the shared table. RemoveShuttle then strips that table from the right
 * side and records its filters, projected columns and join keys. AdjustShuttle reads that state to
 * rewrite the left side, so doRemove must run before it. Any shape the shuttles cannot handle
 * throws ReductionNotPossible, and the caller then returns false.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.vega.calcite.VegaJdbcTable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.metadata.RelColumnOrigin;
import org.apache.calcite.rel.rules.FilterMergeRule;
import org.apache.calcite.rel.rules.FilterProjectTransposeRule;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Join builder supports a limited form of join elimination which is not handled by Calcite:
 *
 *   * Join elimination on INNER joins with only equi conditions
 *
 */
class JoinBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(JoinBuilder.class);

    /**
     * Struct class to hold analyzed join input information
     */
    private static class JoinInput {

        /**
         * The side being analysed; its rel node must be a Project, because the constructor casts
         * it without a check.
         */
        RelQuery mRelQuery;
        Project mProject;

        /**
         * Both fields are filled lazily by their getters and cached, so each side is analysed at
         * most once.
         */
        List<RelOptTable> mTables;
        /**
         * Keyed by output field name; a name can map to two origins when it feeds an equality join
         * key, one on each joined table.
         */
        Multimap<String, RelColumnOrigin> mColOrigins;

        JoinInput(RelQuery theRelQuery) {
            mRelQuery = theRelQuery;
            mProject = (Project)theRelQuery.getRelNode();
        }

        List<RelOptTable> getTables() {
            if (mTables == null) {
                mTables = getTables(mProject);
            }
            return mTables;
        }

        Multimap<String, RelColumnOrigin> getColOrigins() {
            if (mColOrigins == null) {
                mColOrigins = origins(mProject);
            }
            return mColOrigins;
        }



        /**
         * Returns a table used by both inputs whose unique key is fully covered by join equalities
         * that tie the same column of that table on this side to the same column on the other
         * side, or null if there is none. For example, if both sides scan T, T has unique key {0},
         * and this side's field maps to T.0 while the other side's equivalent field also maps to
         * T.0, bit 0 is set and T is returned.
         */
        public RelOptTable getTableToRemove(JoinInput theOtherInput, Map<String, String> theThisToOtherEquivs) {

            // treat this side as the rhs/ removed table as that is how syntactic join optimization works
            for (RelOptTable aTable : theOtherInput.getTables()) {
                // Only a table present on both sides can be dropped from this side.
                if (!getTables().contains(aTable)) {
                    continue;
                }
                // The cast assumes every table here unwraps to a VegaJdbcTable, since its
                // statistic supplies the unique keys.
                List<ImmutableBitSet> aUniqueKeys = ((VegaJdbcTable)aTable.unwrap(VegaJdbcTable.class)).getStatistic().getUniqueKeys();
                ImmutableBitSet.Builder aJoinedFieldsBuilder = ImmutableBitSet.builder();
                theThisToOtherEquivs.forEach((thisField, otherField) -> {
                    Collection<RelColumnOrigin> aThisFields = filter(getColOrigins().get(thisField), aTable);
                    Collection<RelColumnOrigin> aOtherFields = filter(theOtherInput.getColOrigins().get(otherField), aTable);
                    // A field only counts when each side traces to exactly one plain column of
                    // this table and both ordinals match; otherwise the pair adds no bit.
                    if (isSameField(aThisFields, aOtherFields)) {
                        aJoinedFieldsBuilder.set(aThisFields.iterator().next().getOriginColumnOrdinal());
                    }
                });
                ImmutableBitSet aJoinedFields = aJoinedFieldsBuilder.build();
                for(ImmutableBitSet aUniqueKey : aUniqueKeys) {
                    // contains checks that every column of the key is among the joined ordinals,
                    // so a partial match of a composite key does not qualify.
                    if (aJoinedFields.contains(aUniqueKey)) {
                        return aTable;
                    }
                }
            }
            return null;
        }

        /**
         * The result is a filtered view over the multimap values, not a copy.
         */
        private static Collection<RelColumnOrigin> filter(Collection<RelColumnOrigin> aOrigins, RelOptTable aTable) {
            return Collections2.filter(aOrigins, origin -> origin.getOriginTable().equals(aTable) && !origin.isDerived());
        }

        private static boolean isSameField(Collection<RelColumnOrigin> theOne, Collection<RelColumnOrigin> theOther) {

            if (theOne.size() ==1 && theOther.size() ==1 &&
                    Iterables.getFirst(theOne, null).getOriginColumnOrdinal() == Iterables.getFirst(theOther, null).getOriginColumnOrdinal() ) {
                return true;
            }
            return false;
        }

        /**
         * Traces each projected name back to table columns, handling either a single scan or one
         * join of two scans beneath the project.
         */
        private static Multimap<String, RelColumnOrigin> origins(Project theProject) {
            Multimap<String, RelColumnOrigin> aResult = HashMultimap.create();
            theProject.accept(new RelShuttleImpl() {
                // only need to support joins of a single table
                // the left one is pushed first, by the time we get the right one we know left is one less than tot field count we built so far
                private List<RelOptTable> mTables = new LinkedList<>();

                // Maps left key ordinals to right key ordinals, taken from the join's equality
                // pairs, so that a left column used as a join key also counts as its matching
                // right column.
                private Map<Integer,Integer> mLeftToRightJoinKeys = new HashMap<>();
                @Override
                public RelNode visit(TableScan scan) {
                    mTables.add(scan.getTable());
                    return null;
                }

                // The input is visited first, so mTables and the join keys are filled before the
                // projects are mapped.
                public RelNode visit(LogicalProject project) {
                    project.getInput().accept(this);
                    project.getNamedProjects().forEach(proj -> {
                        // projects are assumed to be plain input refs; we are banking on the planner having pushed down all filters/maps

                        RexInputRef aInput = (RexInputRef) proj.getKey();
                        // The cast throws ClassCastException unless the projection is a plain
                        // input ref, which isTrivialProject checks for the top-level project.
                        int i =  aInput.getIndex();
                        RelOptTable aLeftTable = mTables.get(0);
                        int aLeftFieldCount = aLeftTable.getRowType().getFieldCount();
                        // Indices below the left table's field count belong to the left table.
                        // With a left table of 3 fields, ref 4 maps to the right table's column 1.
                        if (i < aLeftFieldCount) {
                            aResult.put(proj.getValue(), new RelColumnOrigin(aLeftTable, i, false));

                            // For example, with the condition left.0 = right.1, ref 0 records both
                            // (left, 0) and (right, 1).
                            Integer aEqual = mLeftToRightJoinKeys.get(i);
                            if (aEqual != null) {
                                aResult.put(proj.getValue(), new RelColumnOrigin(mTables.get(1), aEqual, false));
                            }
                        }
                        else {
                            aResult.put(proj.getValue(), new RelColumnOrigin(mTables.get(1), i - aLeftFieldCount, false));
                        }

                    });
                    return null;
                }

                // Records the two tables from the join's direct children without descending
                // further, matching the shape accepted by getTables.
                @Override
                public RelNode visit(LogicalJoin join) {
                    // if there is a join then the direct children of proj/join are join leaves, otherwise the table directly
                    mTables.add(join.getLeft().getTable());
                    mTables.add(join.getRight().getTable());
                    // Later pairs that share a left ordinal overwrite earlier ones.
                    join.analyzeCondition().pairs().forEach(p -> { Integer integer = mLeftToRightJoinKeys.put(p.source, p.target); });
                    return null;
                }
            });
            return aResult;
        }



        /**
         * Returns one table for a scan under any chain of Project and Filter nodes. For an inner
         * join of two direct scans it returns two tables. For any other shape it returns an empty
         * list, so getTableToRemove finds nothing.
         */
        private static List<RelOptTable> getTables(RelNode theRelNode) {

            List<RelOptTable> aTables = new ArrayList<>();

            // If we have a join we need direct scan nodes, otherwise a fully merged table
            RelNode r = theRelNode;
            while(true) {
                if (r instanceof TableScan) {
                    aTables.add(r.getTable());
                    return aTables;
                } else if (r instanceof Join) {
                    break;
                }
                else if (r instanceof Project || r instanceof Filter) {
                    r = r.getInput(0);
                }
                else {
                    return new ArrayList<>();
                }
            }
            // Otherwise in a join. Currently supporting joins of direct table scans
            Join j = (Join)r;
            // Only inner joins of two bare scans are analysed; anything else yields no tables.
            if (!(j.getLeft() instanceof TableScan) || !(j.getRight() instanceof TableScan) || j.getJoinType() != JoinRelType.INNER) {
                return new ArrayList<>();
            }
            aTables.add(j.getLeft().getTable());
            aTables.add(j.getRight().getTable());
            return aTables;
        }
    }

    /**
     * Shuttle which does the main work recursively rebuilding the right hand side without the removed table and rebuilding the pruned join condition state
     */
    static class RemoveShuttle extends RelShuttleImpl {
        /**
         * Holds state that AdjustShuttle reads after doRemove, so one instance serves one removal
         * only.
         */
        private final RelBuilder mRelBuilder;

        private final RelOptTable mRemoveTable;

        /**
         * 0 when the left child of the join remains, 1 when the right child remains. Together with
         * the two offsets it tells isRemoved which input refs belong to the removed table. If no
         * join is visited, all three stay 0, so every ref counts as removed.
         */
        int mRemainingSide;
        int mRemovedOffset;
        int mRemainingOffset;
        /**
         * Conditions that reference only the removed table, shifted so that index 0 is that
         * table's first column; AdjustShuttle places them over the table's scan on the left side.
         */
        List<RexNode> mFilters = new ArrayList<>();
        // names could be otherwise after removal
        Map<String, RexNode> mProjects = new HashMap<>();

        /**
         * Join keys from the right side's own join, as remaining-child ordinal to removed-table
         * ordinal. Both are relative to their own inputs, and AdjustShuttle adds the offsets.
         */
        Map<Integer, Integer> mRemainingToRemovedJoinKeys = new HashMap<>();

        /**
         * The right side without the removed table, or null when the right side was the removed
         * table alone.
         */
        RelNode mRemainingRel;

        public RemoveShuttle(RelBuilder theRelBuilder, RelOptTable theRemoveTable) {
            mRelBuilder = theRelBuilder;
            mRemoveTable = theRemoveTable;
        }

        /**
         * Main function to remove the table.  After this all the recorded state in this class can be read and the rest of the tree can be patched up accordingly
         * @param theRelNode the right hand side to remove the table from
         */
        public void doRemove(RelNode theRelNode) {
            // A second call would overwrite state that AdjustShuttle may already depend on.
            Preconditions.checkState(mRemainingRel == null, "Can only be called once. State must be clear");
            mRemainingRel = theRelNode.accept(this);
        }

        /**
         * Only the removed table may be scanned directly here; any other scan fails the argument
         * check.
         */
        @Override
        public RelNode visit(TableScan scan) {
            // return null so remembered filters and join keys not used anymore
            Preconditions.checkArgument(scan.getTable().equals(mRemoveTable));
            return null;
        }

        private boolean isRemoved(RexNode r) {
            // A MutableBoolean is used because the anonymous shuttle cannot assign a local
            // variable.
            MutableBoolean aIsRemoved = new MutableBoolean(false);
            r.accept(new RexShuttle() {
                boolean mSawRemoved = false;
                boolean mSawRemaining = false;
                @Override public RexNode visitInputRef(RexInputRef inputRef) {
                    // An expression that mixes refs from both sides cannot be moved to either
                    // side, so it aborts the whole reduction.
                    if ((mRemainingSide == 0 && inputRef.getIndex() >= mRemovedOffset) ||
                            (mRemainingSide == 1 && inputRef.getIndex() < mRemainingOffset)) {
                        if (mSawRemaining)
                            throw new ReductionNotPossible("Expression over more than one rel node");
                        aIsRemoved.setValue(true);
                        mSawRemoved = true;
                    }
                    else {
                        if (mSawRemoved)
                            throw new ReductionNotPossible("Expression over more than one rel node");
                        mSawRemaining = true;
                    }
                    return inputRef;
                }
            });
            return aIsRemoved.getValue();
        }

        /**
         * Moves every conjunct that refers to the removed table into mFilters and returns the
         * rest. For example, with a removed offset of 3, $4 > 5 is stored as $1 > 5.
         */
        private List<RexNode> splitFilters(RexNode theRexNode) {
            List<RexNode> aFilters = RelOptUtil.conjunctions(theRexNode);
            Iterator<RexNode> i = aFilters.iterator();
            while(i.hasNext()) {

                RexNode r = i.next();
                if (isRemoved(r)) {
                    mFilters.add(RexUtil.shift(r, -1 * mRemovedOffset));
                    i.remove();
                }
            }
            return aFilters;
        }

        /**
         * Does not visit the children. The remaining child is kept as it is, and only the side
         * offsets and join keys are recorded.
         */
        @Override
        public RelNode visit(LogicalJoin join) {
            Preconditions.checkArgument(join.getJoinType() == JoinRelType.INNER);

            // Side info can really only be known from Join
            JoinInfo aJoinInfo = join.analyzeCondition();
            RelNode aRemaining = null;
            // getTable is non-null only for a scan, so a left child that is not the removed scan
            // makes the left side the remaining one.
            if (join.getLeft().getTable().equals(mRemoveTable)) {
                aRemaining = join.getRight();
                mRemainingSide = 1;
                mRemovedOffset = 0;
                mRemainingOffset = join.getLeft().getRowType().getFieldCount();
                aJoinInfo.pairs().forEach(p -> { Integer integer = mRemainingToRemovedJoinKeys.put(p.target, p.source); });
            } else {
                aRemaining = join.getLeft();
                mRemainingSide = 0;
                mRemovedOffset = join.getLeft().getRowType().getFieldCount();
                mRemainingOffset = 0;
                aJoinInfo.pairs().forEach(p -> { Integer integer = mRemainingToRemovedJoinKeys.put(p.source, p.target); });
            }
            // Equality keys are already captured in mRemainingToRemovedJoinKeys. Only non-equi
            // conditions are split, and those on the remaining side are reapplied as a filter
            // shifted to its own field numbering.
            if (!aJoinInfo.isEqui()) {
                List<RexNode> aRemainingFilter = splitFilters(aJoinInfo.getRemaining(mRelBuilder.getRexBuilder()));
                if (aRemainingFilter.size() > 0) {
                    aRemaining = mRelBuilder.push(aRemaining).filter(RexUtil.shift(aRemainingFilter, -1*mRemainingOffset)).build();
                }
            }
            return aRemaining;
        }

        @Override
        public RelNode visit(LogicalFilter filter) {
            // A filter is accepted only directly above a scan. Its conditions all count as
            // removed, because no join has set the side offsets.
            Preconditions.checkArgument(filter.getInput() instanceof TableScan);
            filter.getInput().accept(this);
            splitFilters(filter.getCondition());
            return null;
        }

        /**
         * Projects that reference the removed table are saved in mProjects by name for
         * AdjustShuttle. The others are reapplied over the remaining rel when there is one.
         */
        public RelNode visit(LogicalProject project) {

            // if we get a project it is the mapping
            // NOTE we are banking here on rhs not using some of the cols - it is assumed the planner has got rid of all those.
            RelNode input = project.getInput().accept(this);

            // groupingBy creates only the groups that occur, so either list may be null.
            Map<Boolean,List<Pair<RexNode, String>>> aProjects = project.getNamedProjects().stream().collect(Collectors.groupingBy(proj -> isRemoved(proj.getKey())));

            List<Pair<RexNode, String>> aRemovedProjects = aProjects.get(true);
            if (aRemovedProjects != null) {
                aRemovedProjects.forEach(proj -> mProjects.put(proj.getValue(), RexUtil.shift(proj.getKey(),  -1*mRemovedOffset)));
            }

            // The final true forces a project to be built even when it would be an identity, so
            // output names are kept.
            if (input != null && aProjects.get(false) != null) {
                input = mRelBuilder.push(input).project(RexUtil.shift(Pair.left(aProjects.get(false)), -1*mRemainingOffset), Pair.right(aProjects.get(false)), true).build();
            }
            return input;
        }


        /**
         * Any node type not handled above aborts with the plan text, rather than being copied
         * unchanged.
         */
        @Override protected RelNode visitChildren(RelNode rel)  {
            throw new IllegalArgumentException(RelOptUtil.toString(rel));
        }

    }

    /**
     * Rewrites the left side so that it also carries the remaining rel, filters, projects and join
     * keys recorded by RemoveShuttle, shifting them to where the removed table's columns sit in
     * the left side's output.
     */
    static class AdjustShuttle extends RelShuttleImpl {
        private final RelBuilder mRelBuilder;
        private final RemoveShuttle mRemoveShuttle;

        /**
         * The position of the removed table's first column in the left side's join output. It
         * stays 0 when that table is the left child or the scan stands alone.
         */
        int mReplacingOffset;

        AdjustShuttle(RelBuilder theRelBuilder, RemoveShuttle theRemoveShuttle) {
            mRelBuilder = theRelBuilder;
            mRemoveShuttle = theRemoveShuttle;
        }

        @Override
        public RelNode visit(TableScan scan) {
            if (scan.getTable().equals(mRemoveShuttle.mRemoveTable)) {
                // Filters taken from the right side now restrict the left side's scan of the same
                // table.
                return mRelBuilder.push(scan).filter(mRemoveShuttle.mFilters).build();
            }
            else
                return scan;
        }

        @Override
        public RelNode visit(LogicalProject project) {

            RelNode input = project.getInput().accept(this);

            List<Pair<RexNode, String>> aNamedProjects = Lists.newArrayList(project.getNamedProjects());
            RelNode aNewInput = mRemoveShuttle.mRemainingRel;
            // Fields of the remaining rel start after all fields of the rewritten input once the
            // two are joined.
            int aNewOffset = input.getRowType().getFieldCount();

            // The join is built without a condition, and the key equalities are added as filters.
            // The later FilterMergeRule and FilterProjectTransposeRule pass can combine them.
            mRelBuilder.push(input);

            // Add the remaining table
            if (aNewInput != null) {
                // if the remaining side is a Project, join its input and add its projects on top
                mRelBuilder.push(aNewInput instanceof Project ? aNewInput.getInput(0) : aNewInput).join(JoinRelType.INNER);
                // some hacky stuff to add the new join condition
                // note can just add this to the join node as join is left deep
                mRemoveShuttle.mRemainingToRemovedJoinKeys.forEach((remain, remove) ->
                        mRelBuilder.filter(mRelBuilder.equals(mRelBuilder.field(remain + aNewOffset), mRelBuilder.field(remove + mReplacingOffset)))
                );

            }
            // add the additional projects that have moved up
            mRemoveShuttle.mProjects.forEach((name, expr) -> aNamedProjects.add(Pair.of(RexUtil.shift(expr, mReplacingOffset), name)));
            // When the remaining rel is a Project, only its input was joined, so its expressions
            // are re-projected at the new offset.
            if (aNewInput instanceof Project) {
                ((Project)aNewInput).getNamedProjects().forEach(proj -> aNamedProjects.add(Pair.of(RexUtil.shift(proj.left, aNewOffset), proj.right)));
            }
            return mRelBuilder.project(Pair.left(aNamedProjects), Pair.right(aNamedProjects)).build();
        }

        @Override
        public RelNode visit(LogicalJoin join) {

            // When the removed table is the right child, its columns start after the left child's
            // fields. For example, with a left table of 3 fields, removed column 1 becomes $4.
            if (join.getRight().getTable().equals(mRemoveShuttle.mRemoveTable)) {
                mReplacingOffset = join.getLeft().getRowType().getFieldCount();
            }
            // The inputs are replaced in place, so the join node itself is changed and returned.
            join.replaceInput(0, join.getLeft().accept(this));
            join.replaceInput(1, join.getRight().accept(this));
            return join;
        }

    }

    /**
     * An unchecked exception used to abandon a rewrite partway; buildMinimalInnerJoin catches it
     * and returns false.
     */
    static class ReductionNotPossible extends RuntimeException {

        ReductionNotPossible(String theMessage) {
            super(theMessage);
        }
    }

    /**
     * True only when every condition is an equality between two input refs; an empty list also
     * returns true.
     */
    private static boolean isEquiJoin(List<RexNode> theConditions) {

        for(RexNode aNode : theConditions) {

            if (aNode.getKind() != SqlKind.EQUALS)
                return false;
            List<RexNode> aArgs = ((RexCall)aNode).getOperands();

            if (!(aArgs.get(0).getKind() == SqlKind.INPUT_REF && aArgs.get(1).getKind() == SqlKind.INPUT_REF))
                return false;
        }
        return true;
    }

    /**
     * True when every expression is a plain input ref, including for an empty list.
     */
    private static boolean isTrivialProject(List<RexNode> theProjects){
        return !theProjects.stream().filter(n -> n.getKind() != SqlKind.INPUT_REF).findFirst().isPresent();
    }

    /**
     * Strip redundant join in a left deep join
     */
    public static boolean buildMinimalInnerJoin(RelBuilderContext theRelBldCtx, RelQuery theLeft, RelQuery theRight, JoinConditionBuilder theJoinConditionBuilder) {

        // Both sides must be Projects of plain refs, joined only by ref equalities; otherwise no
        // rewrite is attempted.
        if (!(theLeft.getRelNode() instanceof Project && theRight.getRelNode() instanceof Project && isEquiJoin(theJoinConditionBuilder.mJoinConditions)
                && isTrivialProject(((Project)theLeft.getRelNode()).getProjects()) && isTrivialProject(((Project)theRight.getRelNode()).getProjects()) )) {
            return false;
        }

        try {
            JoinInput aLeftInput = new JoinInput(theLeft);
            JoinInput aRightInput = new JoinInput(theRight);

            // The right side is the one that loses the table, so its equivalences are passed right
            // to left.
            RelOptTable aTableToRemove = aRightInput.getTableToRemove(aLeftInput, theJoinConditionBuilder.mRightToLeftFieldEquivs);

            if (aTableToRemove == null) {
                return false;
            }

            // remove table and any other state we need for join condition
            RemoveShuttle aRemoveShuttle = new RemoveShuttle(theRelBldCtx.mRelBuilder, aTableToRemove);
            aRemoveShuttle.doRemove(theRight.getRelNode());

            // AdjustShuttle reads the aRemoveShuttle state, which only exists after doRemove.
            RelNode aNewJoin = theLeft.getRelNode().accept(new AdjustShuttle(theRelBldCtx.mRelBuilder, aRemoveShuttle));

            // The original join equalities are re-added as filters on the new tree, so any that
            // were not absorbed still hold.
            theRelBldCtx.mRelBuilder.push(aNewJoin);
            // finally add the equivalent conditions, for columns split over boundary
            theJoinConditionBuilder.mRightToLeftFieldEquivs.forEach((right, left) ->
                    theRelBldCtx.mRelBuilder.filter(theRelBldCtx.mRelBuilder.equals(theRelBldCtx.fieldRef(right),theRelBldCtx.fieldRef(left)))
            );
            // The rules merge the stacked filters and move them through projects. The result is
            // left on the builder stack for the caller.
            theRelBldCtx.mRelBuilder.push(theRelBldCtx.applyRules(theRelBldCtx.mRelBuilder.build(), FilterMergeRule.INSTANCE,  FilterProjectTransposeRule.INSTANCE));
        }
        catch(ReductionNotPossible ex) {
            // Any ReductionNotPossible thrown partway through leaves the caller to build the join
            // normally, because false is returned.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot reduce join over " + theLeft + "\n" + theRight, ex );
            }
            return false;
        }
        return true;
    }
}
