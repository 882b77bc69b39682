/*
 * A visitor walks the plan and, at each loop join, first rewrites both children, then gathers from
 * each side's scans the variables carrying a value and the slot each one fills. From the variables
 * found on both sides it picks one, preferring earlier replacements and otherwise the lowest index
 * count. It then gets a new or cached replacement for that variable, makes the replacement the
 * join key and substitutes it on both sides. Other join types use the default handling.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.ContextCounts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Rewrites loop joins whose sides share a constant so that the constant is bound through a
 * new variable, which becomes the join key.
 */
final class LoopToJoinOverConstant extends AbstractPlanNodeOptimizer {

    /**
     * Returns true because each rewrite can add variables numbered above the plan's current
     * maximum id.
     */
    @Override
    public boolean updatesVariableUsage() {
        return true;
    }

    @Override
    protected TransformingPlanNodeVisitor createOptimizingVisitor(IndexReader theReader, PlanVarInfo theVarInfo) {
        return new Visitor(theReader, theVarInfo);
    }

    private final class Visitor extends TransformingPlanNodeVisitor {

        private final PlanVarInfo mInfo;

        private final IndexReader mReader;

        /**
         * Counts the replacement ids handed out so far, so each call to nextId yields a distinct
         * id.
         */
        private int mNewVarCount = 0;

        /**
         * Holds a single entry only while a loop join's sides are being rewritten; otherwise it
         * stays empty.
         */
        private ImmutableMap<Variable, Variable> mReplaceVars = ImmutableMap.of();

        /**
         * Remembers the replacement made for each original variable, so the same constant met at
         * several loop joins maps to one new variable.
         */
        private Map<Variable, Variable> mReplaced = Maps.newHashMap();

        private Visitor(IndexReader theReader, PlanVarInfo theInfo) {
            mReader = theReader;
            mInfo = theInfo;
        }

        /**
         * Ids start just above the plan's largest: with a maximum of 7, successive calls return 8,
         * 9, 10 and so on.
         */
        private int nextId() {
            return mInfo.getMaxVarId() + 1 + (mNewVarCount++);
        }

        @Override
        protected PlanNode transform(JoinPlanNode theNode) {
            if (theNode.getJoinType() == JoinType.Loop) {
                JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

                // Children are rewritten first, so replacements made in inner loop joins are
                // already present when this join chooses its key.
                aBuilder.left(transform(theNode.getLeft(), this))
                        .right(transform(theNode.getRight(), this));

                // algorithm:
                // we need to identify a common variable between left and right nodes.  If we can find
                // one defined to a constant on both sides, then introduce a new variable for it in
                // both sides, and make it the join variable

                // collect each side for any var defined to a value
                Map<Variable, CollectVars.Slot> aLeftVars = CollectVars.collect(aBuilder.getLeft());
                Map<Variable, CollectVars.Slot> aRightVars = CollectVars.collect(aBuilder.getRight());

                Set<Variable> aCommon = Sets.intersection(aLeftVars.keySet(), aRightVars.keySet());

                Variable aVarToReplace = selectReplacementVariable(aCommon, aLeftVars, aRightVars);

                // Only variables whose name fails isAddressableName get a replacement and a new
                // join key; the others leave the join unchanged.
                if (aVarToReplace != null && !Variable.isAddressableName(aVarToReplace.getName())) {
                    Variable aReplace = getReplacementVariable(aVarToReplace);

                    // The previous mapping is kept here and put back after the substitution, so
                    // the field does not keep this join's mapping.
                    ImmutableMap<Variable, Variable> aVars = mReplaceVars;
                    mReplaceVars = ImmutableMap.of(aVarToReplace, aReplace);

                    // The replacement's name becomes the join key, and both sides are then
                    // rewritten so the key appears on each side.
                    aBuilder.joinKey(aReplace.getName());

                    PlanNodeVarReplacer aVisitor = new PlanNodeVarReplacer(mReplaceVars);
                    aBuilder.left(transform(aBuilder.getLeft(), aVisitor))
                            .right(transform(aBuilder.getRight(), aVisitor));

                    mReplaceVars = aVars;
                }

                return aBuilder.build();
            }
            else {
                return super.transform(theNode);
            }
        }

        /**
         * Returns the variable itself when it has a value and an addressable name. Otherwise it
         * returns the cached replacement, or creates and caches one with the same value and index,
         * taking a new id unless the name is addressable.
         */
        private Variable getReplacementVariable(Variable theVarToReplace) {
            if (theVarToReplace.hasValue() && Variable.isAddressableName(theVarToReplace.getName())) {
                return theVarToReplace;
            }

            Variable aVar = mReplaced.get(theVarToReplace);
            if (aVar == null) {
                aVar = new Variable(Variable.isAddressableName(theVarToReplace.getName()) ? theVarToReplace.getName() : nextId(),
                                    theVarToReplace.getValue(),
                                    theVarToReplace.getIndex());

                mReplaced.put(theVarToReplace, aVar);
            }

            return aVar;
        }

        /**
         * Keeps the shared variable with the lowest count, but once the kept variable has an
         * addressable name, a cheaper one no longer displaces it. An earlier replacement that does
         * not win on count is taken anyway, and the bound drops to Long.MIN_VALUE so no later
         * count beats it. With non-addressable x at 50 and y at 20, y wins.
         */
        private Variable selectReplacementVariable(Set<Variable> theCommonVars,
                                                   Map<Variable, CollectVars.Slot> theLeftVars,
                                                   Map<Variable, CollectVars.Slot> theRightVars) {

            // initialize on an impossibly large value to bias us towards selecting something
            long aCard = Long.MAX_VALUE;
            Variable aVar = null;

            for(Variable aSharedVar : theCommonVars) {
                // The slot is looked up on the left side first, so if the sides use the constant
                // in different slots, the left slot decides the count.
                long aEst = cardinality(aSharedVar, theLeftVars.containsKey(aSharedVar) ? theLeftVars.get(aSharedVar) : theRightVars.get(aSharedVar));
                if (aEst < aCard && (aVar == null || !Variable.isAddressableName(aVar.getName()))) {
                    aCard = aEst;
                    aVar = aSharedVar;
                }
                else if (mReplaced.values().contains(aSharedVar)) {
                    // once we have a new variable for something, use that
                    aVar = aSharedVar;
                    aCard = Long.MIN_VALUE;
                }
            }

            return aVar;
        }

        /**
         * Counts the constant's entries in the unary index selected for its subject, predicate or
         * object slot, or in the context index for the context slot.
         */
        private long cardinality(Variable theSharedVar,
                                 CollectVars.Slot theSlot) {

            long aCard = Long.MAX_VALUE;
            switch(theSlot) {

                case S:
                    aCard = mReader.getUnaryIndex(IndexOrders.selectOrder(mReader, IndexOrder.S)).count(UnaryCounts.create(theSharedVar.getIndex(), 1L));
                    break;
                case P:
                    aCard = mReader.getUnaryIndex(IndexOrders.selectOrder(mReader, IndexOrder.P)).count(UnaryCounts.create(theSharedVar.getIndex(), 1L));
                    break;
                case O:
                    aCard = mReader.getUnaryIndex(IndexOrders.selectOrder(mReader, IndexOrder.O)).count(UnaryCounts.create(theSharedVar.getIndex(), 1L));
                    break;
                case C:
                    aCard = mReader.getContextIndex().count(ContextCounts.create(theSharedVar.getIndex(), 1L));
                    break;
                default:
                    break;
            }

            return aCard;
        }

        /**
         * Substitutes the subject, predicate, object and any non-null context found as keys in
         * mReplaceVars, rebuilding the scan once per changed slot. With an empty map the same node
         * is returned.
         */
        @Override
        protected PlanNode transform(ScanNode theNode) {
            ScanNode aResult = theNode;

            if (mReplaceVars.containsKey(theNode.getSubject())) {
                aResult = aResult.toBuilder()
                                 .subject(mReplaceVars.get(aResult.getSubject()))
                                 .build();
            }
            if (mReplaceVars.containsKey(theNode.getPredicate())) {
                aResult = aResult.toBuilder()
                                 .predicate(mReplaceVars.get(aResult.getPredicate()))
                                 .build();
            }
            if (mReplaceVars.containsKey(theNode.getObject())) {
                aResult = aResult.toBuilder()
                                 .object(mReplaceVars.get(aResult.getObject()))
                                 .build();
            }
            if (theNode.getContext() != null
                    && mReplaceVars.containsKey(theNode.getContext())) {
                aResult = aResult.toBuilder()
                                 .context(mReplaceVars.get(aResult.getContext()))
                                 .build();
            }

            return aResult;
        }
    }

    /**
     * Collects each valued variable from the scans it visits, along with the slot it fills, and
     * skips property path nodes. A variable seen in several slots or scans keeps the slot recorded
     * last, in the order subject, predicate, object, context.
     */
    private static final class CollectVars extends BasePlanNodeVisitor {

        public enum Slot {
            S,
            P,
            O,
            C
        }

        private Map<Variable, Slot> mVars = Maps.newHashMap();

        private void addIfConstant(Variable theVar,
                                   Slot theSlot) {
            if (theVar.hasValue()) {
                mVars.put(theVar, theSlot);
            }
        }

        private ImmutableMap<Variable, Slot> getVars() {
            return ImmutableMap.copyOf(mVars);
        }

        public static ImmutableMap<Variable, Slot> collect(PlanNode theNode) {
            CollectVars aVars = new CollectVars();

            theNode.accept(aVars);
            return aVars.getVars();
        }

        @Override
        public void visit(PropertyPathPlanNode theNode) {
        }

        @Override
        public void visit(ScanNode theNode) {
            addIfConstant(theNode.getSubject(), Slot.S);
            addIfConstant(theNode.getPredicate(), Slot.P);
            addIfConstant(theNode.getObject(), Slot.O);

            Variable aContext = theNode.getContext();
            if (aContext != null) {
                addIfConstant(aContext, Slot.C);
            }
        }
    }
}
