/*
 * Decides whether two query plans match up to one consistent, one-to-one renaming of integer
 * variable ids. The public entry creates a fresh visitor that walks the second plan while a cursor
 * field holds the node at the same position in the first plan. Each visit compares the visited
 * node against that cursor, descends by moving the cursor to the matching child, and restores it
 * afterwards. A shared flag holds the verdict and a shared bidirectional map holds the renaming.
 * Order-free parts (n-ary children, union and inner-join operands, projected, grouped and
 * aggregate variables, value rows) are matched greedily: snapshot the map, try a candidate, and
 * restore flag and map when it fails. An inner expression visitor uses the same flag and map, so
 * variables in filters, binds and order keys must agree with those in scans.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReusePlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode.Binding;
import com.selrobex.drasator.plan.ValuesPlanNode.Bindings;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.collect.BiMap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.BNode;
import com.drasator.stark.Graphs;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * A naive checker to determine if P and P' are isomorphic subject to a variable mapping {@code \sigma : V  \rightarrow V'}
 * 
 * <p> 
 * The high level structure of {@code P} and {@code P'} must be the same. Furthermore, the corresponding leaves of {@code P} and {@code P'}
 * must contain the same triple patterns subject to the variable mapping.
 * </p>
 *
 */
public final class PlanNodeIsomorphism {

    /**
     * Returns true when both plans are null, or when the second can be matched to the first under
     * one consistent variable renaming; each call builds a new visitor, so no mapping or verdict
     * carries over between calls.
     */
    public static boolean isIsomorphic(PlanNode theNode, PlanNode thePlanNode) {
        return new NodeIso().isomorphic(theNode, thePlanNode);
    }

    /**
     * Visitor over the second plan; every visit method compares its argument with mCurr, the node
     * at the same position in the first plan, and records failure in mIso rather than in return
     * values.
     */
    private static final class NodeIso extends BasePlanNodeVisitor {

        /**
         * Variable renaming built so far, from ids in the first plan to ids in the second; being a
         * BiMap it stays one-to-one, which map(int, int) relies on to reject two first-plan
         * variables sharing one image.
         */
        private final BiMap<Integer, Integer> mMapping = HashBiMap.create();

        /**
         * Expression comparator; as an inner class it reads and writes this visitor's mIso and
         * mMapping, so variables in expressions extend the same renaming as variables in scans.
         */
        private final ExprIso mExprChecker = new ExprIso();

        /**
         * Node of the first plan paired with the node of the second plan being visited; descending
         * methods save it, point it at the matching child and restore it, so after a visit it is
         * back at the caller's node.
         */
        private PlanNode mCurr;

        /**
         * Verdict so far; it starts true and mismatches clear it, so once false every later map
         * call fails at once, until a backtracking step explicitly sets it back to true.
         */
        private boolean mIso = true;
        
        public NodeIso() {
        }
        
        /**
         * Two nulls match and exactly one null fails, in both cases without touching the flag.
         * Otherwise the classes are compared and the collapsed second plan is visited against the
         * collapsed first. The result is the shared flag, so a call made while the flag is already
         * false returns false; the nested calls from the service, modify, update-sequence and
         * Exists handlers reuse the current mapping and overwrite mCurr.
         */
        public boolean isomorphic(PlanNode theNode, PlanNode theOtherNode) {
			if (theNode == null && theOtherNode == null) {
				return true;
			}
			else if ((theNode != null && theOtherNode == null) || ( theNode == null && theOtherNode != null )) {
				return false;
			}
			else {
				if (sameType(theNode, theOtherNode)) {
					// Both trees are collapsed before the walk; the visit methods compare classes
					// again on the nodes that collapse returns.
					final PlanNode aFirst = ScopeCollapse.collapse(theNode);
					final PlanNode aSecond = ScopeCollapse.collapse(theOtherNode);
					mCurr = aFirst;
					aSecond.accept(this);
				}
				else {
					mIso = false;
				}

				return mIso;
			}
			
		}

        /**
         * Exact runtime class equality: a subclass does not match its parent class, and no fields
         * are looked at.
         */
        private static boolean sameType(final PlanNode thePathOne, final PlanNode thePathTwo) {
            return thePathOne.getClass().equals(thePathTwo.getClass());
        }

        /**
         * Clears the verdict and returns false, so callers can write return abort() to fail and
         * report failure in one step.
         */
        private boolean abort() {
            mIso = false;
            return mIso;
        }

        private boolean isIsomorphic() {
            return mIso;
        }

        /**
         * Fails the whole check when the visited node's class differs from mCurr's; most visit
         * methods call this first because they then cast mCurr to the visited node's type.
         */
        private boolean assertType(PlanNode theNode) {
            if (!sameType(theNode, mCurr)) {
                abort();
                return false;
            }
            return true;
        }

        /**
         * The unary, n-ary and binary hooks check the class and then compare children only, not
         * any node-specific fields.
         */
        @Override
        public void unaryVisit(UnaryPlanNode theNode) {
            if (!assertType(theNode)) {
                return;
            }
            unaryIso(theNode);
        }

        @Override
        protected void naryVisit(NaryPlanNode theNode) {
            if (!assertType(theNode)) {
                return;
            }
            naryIso(theNode);
        }

        @Override
        public void binaryVisit(BinaryPlanNode theNode) {
            if (!assertType(theNode)) {
                return;
            }
            binaryIso(theNode);
        }

        /**
         * Precondition: mCurr has the same class as theNode, so the cast is sound. The single
         * argument of each node is compared, and mCurr is restored before the flag is returned so
         * the caller can go on to compare its own fields.
         */
        private boolean unaryIso(UnaryPlanNode theNode) {
            PlanNode aOldNode = mCurr;
            
            mCurr = ((UnaryPlanNode) mCurr).getArg();
            theNode.getArg().accept(this);
            
            mCurr = aOldNode;
            return isIsomorphic();
        }

        /**
         * Children are compared by position, left with left and right with right, and the right
         * side is skipped once the left has failed. Commutative operators try the swapped pairing
         * in their own visit methods.
         */
        private boolean binaryIso(BinaryPlanNode theNode) {
            PlanNode aOldNode = mCurr;
            
            mCurr = ((BinaryPlanNode) mCurr).getLeft();
            theNode.getLeft().accept(this);
            
            mCurr = aOldNode;
            
            if (!isIsomorphic()) {
                mCurr = aOldNode;
                return false;
            }
            
            mCurr = ((BinaryPlanNode) mCurr).getRight();
            theNode.getRight().accept(this);
            
            mCurr = aOldNode;
            return isIsomorphic();
        }

        /**
         * Matches children without regard to order: each child of the first node is paired with
         * the first still-unused child of the second that is isomorphic to it, and a pairing is
         * never revisited. aMappings holds the renaming committed by earlier pairs and is used to
         * undo a failed trial.
         */
        private boolean naryIso(NaryPlanNode theNode) {
            PlanNode aOldNode = mCurr;
            
            NaryPlanNode aCurrNary = (NaryPlanNode) mCurr;
            
            // Unequal child counts can never pair up, so fail before any trial mapping is made.
            if (aCurrNary.getChildNodes().size() != theNode.getChildNodes().size()) {
                abort();
                return false;
            }
            
            // Candidates not yet claimed; a matched candidate is removed so no two children of the
            // first node share it.
            List<PlanNode> aChildren = Lists.newArrayList(theNode.getChildNodes());
            
            BiMap<Integer, Integer> aMappings = HashBiMap.create(mMapping);
            
            for(PlanNode aChild : aCurrNary.getChildNodes()) {
                mCurr = aChild;
                
                Iterator<PlanNode> aIter = aChildren.iterator();
                while(aIter.hasNext()) {
                    PlanNode aNode = aIter.next();
                    
                    aNode.accept(this);
                    
                    // A failed trial with candidates left is undone, flag and mapping both, so the
                    // next candidate starts from the committed state. Example: children [A, B]
                    // against [B', A']: A fails against B' and is reset, A matches A' which is
                    // removed, and B then matches B'.
                    if (!isIsomorphic() && aIter.hasNext()) {
                        mIso = true;
                        mMapping.clear();
                        mMapping.putAll(aMappings);
                        continue;
                    }
                    
                    // Success commits the trial's new variable pairs into the snapshot that later
                    // children start from.
                    if (isIsomorphic()) {
                        aIter.remove();
                        aMappings.putAll(mMapping);
                        break;
                    }
                }
                
                // The flag is false here only when the last candidate also failed, since that
                // failure is not reset.
                if (!isIsomorphic()) {
                    mCurr = aOldNode;
                    return false;
                }
            }
            
            mCurr = aOldNode;
            return isIsomorphic();
        }

        /**
         * A scope's children are compared as an unordered collection, like other n-ary nodes.
         */
        @Override
        public void visit(ScopeNode theNode) {
            if (!assertType(theNode)) {
                return;
            }
            naryIso(theNode);
        }

        /**
         * Union is commutative, so after the positional comparison fails the operands are tried
         * crossed, starting again from the mapping saved before the first attempt.
         */
        @Override
        public void visit(UnionPlanNode theNode) {
            BiMap<Integer, Integer> aMappings = HashBiMap.create(mMapping);
            super.visit(theNode);

            // try to flip left to right
            if (!isIsomorphic() && mCurr instanceof UnionPlanNode) {
                // The retry happens only when the first plan's node is also a union; it compares
                // the first plan's right with the second's left, then left with right, and stops
                // once the first of these fails.
                mIso = true;
                mMapping.clear();
                mMapping.putAll(aMappings);
                PlanNode aOldNode = mCurr;
        
                mCurr = ((BinaryPlanNode) mCurr).getRight();
                theNode.getLeft().accept(this);
        
                mCurr = aOldNode;
        
                if (!isIsomorphic()) {
                    return;
                }
        
                mCurr = ((BinaryPlanNode) mCurr).getLeft();
                theNode.getRight().accept(this);
        
                mCurr = aOldNode;
            }

        }

        /**
         * The join's operands are matched as an unordered collection through naryIso, after the
         * class check.
         */
        @Override
        public void visit(NaryJoinPlanNode theNode) {
            naryVisit(theNode);
            if (!isIsomorphic()) {
            }

        }
        
  
        /**
         * Inner joins may be matched with operands swapped; for an outer join only the positional
         * result counts, since its sides cannot be interchanged.
         */
        @Override
        public void visitJoin(JoinPlanNode theNode) {
            // Saved before the positional attempt so that its partial variable pairs can be
            // discarded before the swapped attempt.
            BiMap<Integer, Integer> aMappings = HashBiMap.create(mMapping);
            super.visitJoin(theNode);
    
            // try to flip left to right
            if (!isIsomorphic()) {
                if (!theNode.isOuter()) {
                    mIso = true;
                    mMapping.clear();
                    mMapping.putAll(aMappings);
                    PlanNode aOldNode = mCurr;
    
                    mCurr = ((BinaryPlanNode) mCurr).getLeft();
                    theNode.getRight().accept(this);
                    mCurr = aOldNode;
    
                    if (!isIsomorphic()) {
                        return;
                    }
    
                    mCurr = ((BinaryPlanNode) mCurr).getRight();
                    theNode.getLeft().accept(this);
    
                    mCurr = aOldNode;
                }
            }
        }
 

        @Override
        public void visit(ScanNode theNode) {
            // A scan matches only while the verdict is still true and mCurr is a scan. Subject,
            // predicate, object and context are mapped position by position, so constants must be
            // equal and variables must agree with the renaming so far; the chain stops at the
            // first failing position. The getOrder() values must also be equal.
            if (mCurr instanceof ScanNode && isIsomorphic()) {
                ScanNode aNode = (ScanNode) mCurr;
                if (!map(aNode.getSubject(), theNode.getSubject()) || !map(aNode.getPredicate(), theNode.getPredicate())
                        || !map(aNode.getObject(), theNode.getObject()) || !map(aNode.getContext(), theNode.getContext())) {
                    abort();
                }
    
                if (!aNode.getOrder().equals(theNode.getOrder())) {
                    abort();
                }
            }
            else {
                abort();
            }
    
        }

        /**
         * Compares the child first, then the grouping variables as an unordered set, then the
         * aggregates: each aggregate variable of the first node needs an unused aggregate variable
         * of the second that maps to it and whose expression is isomorphic.
         */
        @Override
        public void visit(GroupPlanNode theNode) {
            if (!assertType(theNode)) {
                return;
            }
            
            GroupPlanNode aNode = (GroupPlanNode) mCurr;
    
            if (unaryIso(theNode)) {
    
                if (!map(aNode.getGroupVars(), theNode.getGroupVars())) {
                    abort();
                    return;
                }
    
                if (aNode.getAggregates().size() != theNode.getAggregates().size()) {
                    abort();
                    return;
                }
    
                // Aggregate variables of the second node not yet claimed by a match.
                Set<Integer> aOtherVars = Sets.newHashSet(theNode.getAggregates().keySet());
    
                BiMap<Integer, Integer> aMappings = HashBiMap.create(mMapping);
    
                for (int aVar : aNode.getAggregates().keySet()) {
                    boolean aFound = false;
                    Iterator<Integer> aIter = aOtherVars.iterator();
                    while (aIter.hasNext()) {
                        int aOtherVar = aIter.next();
                        if (map(aVar, aOtherVar)) {
                            if (mExprChecker.check(aNode.getAggregates().get(aVar), theNode.getAggregates().get(aOtherVar))) {
                                aFound = true;
                                aIter.remove();
                                aMappings.putAll(mMapping);
                                break;
                            }
                        }
    
                        // Reached after every failed candidate, whether the variable pair or the
                        // expression failed; flag and mapping return to the last committed state
                        // before the next candidate is tried.
                        mIso = true;
                        mMapping.clear();
                        mMapping.putAll(aMappings);
                    }
    
                    // No candidate matched this aggregate, so the group nodes differ.
                    if (!aFound) {
                        abort();
                        return;
                    }
                }
            }
        }

        @Override
        public void visit(ProjectionPlanNode theNode) {
            if (!assertType(theNode)) {
                return;
            }
            ProjectionPlanNode aNode = (ProjectionPlanNode) mCurr;
            // Projected variables are compared as an unordered set after the child, so projecting
            // a, b matches projecting y, x when a maps to x and b to y. The set match can return
            // false with the flag still true, hence the explicit abort.
            if (unaryIso(theNode)) {
                if (!map(aNode.getProjection().getProjectedVariables(), theNode.getProjection().getProjectedVariables())) {
                    abort();
                }
    
            }

        }
        
        /**
         * The constraint is compared before the child, so the variable pairs it fixes constrain
         * how the child's scans may map.
         */
        @Override
        public void visit(FilterPlanNode theNode) {
            if (!assertType(theNode)) {
                return;
            }
            
            FilterPlanNode aFilterPlanNode = (FilterPlanNode) mCurr;
            mExprChecker.check(aFilterPlanNode.getConstraint(), theNode.getConstraint());
    
            if (isIsomorphic()) {
                unaryIso(theNode);
            }
        }

        /**
         * Nodes the base visitor routes here are judged by class alone; their fields and children
         * are not compared.
         */
        @Override
        protected void defaultVisit(PlanNode theNode) {
            assertType(theNode);
        }
        
        @Override
        public void visit(SortPlanNode theNode) {
            // The sort check runs even if the base visit failed; map then returns false at once
            // and abort changes nothing.
            super.visit(theNode);
    
            if (!sortIso(mCurr.getSortType(), theNode.getSortType())) {
                abort();
            }
        }

        /**
         * Keys are paired by position, so the same keys in another order do not match: [1, 2]
         * against [5, 4] maps 1 to 5 and 2 to 4, and both pairs must agree with mMapping.
         */
        private boolean sortIso(SortType theCurrSort, SortType theOtherSort) {
            if (theCurrSort.getSortKeys().size() != theOtherSort.getSortKeys().size()) {
                return false;
            }
    
            Iterator<Integer> aIter = theCurrSort.getSortKeys().iterator();
            Iterator<Integer> aOtherIter = theOtherSort.getSortKeys().iterator();
            while (aIter.hasNext()) {
                if (!map(aIter.next().intValue(), aOtherIter.next().intValue())) {
                    return false;
                }
            }
    
            return true;
        }
        
        @Override
        public void visit(SlicePlanNode theNode) {
            super.visit(theNode);
            
            if (!isIsomorphic()) {
                return;
            }
            // The cast is reached only after the base visit left the verdict true; limit and
            // offset must then be equal.
            SlicePlanNode aNode = (SlicePlanNode) mCurr;
            if (theNode.getLimit() != aNode.getLimit() || theNode.getOffset() != aNode.getOffset()) {
                abort();
            }
    
        }

        /**
         * Service nodes match when their query objects have the same class and the same silent
         * flag. Queries carrying a plan body are compared recursively, and other queries with
         * equals. The recursive isomorphic call replaces mCurr, which is why the finally block
         * restores it.
         */
        @Override
        public void visit(ServicePlanNode theNode) {
            ServicePlanNode aNode = (ServicePlanNode) mCurr;
            PlanNode aOldNode = mCurr;
            
            try {
                if (!aNode.getQuery().getClass().equals(theNode.getQuery().getClass()) || aNode.isSilent() != theNode.isSilent()) {
                    abort();
                }

                if (aNode.getQuery() instanceof PlanNodeBodyServiceQuery && theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
                    if (! isomorphic(((PlanNodeBodyServiceQuery)aNode.getQuery()).body(), ((PlanNodeBodyServiceQuery)theNode.getQuery()).body()) ) {
                        abort();
                    }
                }
                else if (!aNode.getQuery().equals(theNode.getQuery())) {
                    abort();
                }
            }
            finally {
                mCurr = aOldNode;
            }
        }

        /**
         * The join's argument is compared through unaryVisit; only if it matches are the two
         * service nodes compared directly, with mCurr pointing at the first join's service node.
         */
        @Override
        public void visit(ServiceJoinPlanNode theNode) {
            unaryVisit(theNode);
            if (!isIsomorphic()) {
                return;
            }
            PlanNode aOldNode = mCurr;
            mCurr = ((ServiceJoinPlanNode) mCurr).getServiceNode();
            visit(theNode.getServiceNode());
            mCurr = aOldNode;
        }

        /**
         * A reuse node never matches anything, even an equal one.
         */
        @Override
        public void visit(ReusePlanNode theNode) {
            // can't, or I at least don't know what to do
            mIso = false;
        }

        /**
         * The flag is set from equals alone, so no renaming applies and the nodes must be
         * literally equal.
         */
        @Override
        public void visit(ReasoningPlanNode theNode) {
            mIso = mCurr.equals(theNode);
        }

        /**
         * The base visit runs first. The path sub-plans are then compared with mCurr set to the
         * first plan's path, and finally context, start and end are mapped and the minimum lengths
         * must be equal.
         */
        @Override
        public void visit(PropertyPathPlanNode theNode) {
            if (!assertType(theNode)) {
            	abort();
                return;
            }
            
            super.visit(theNode);
            PropertyPathPlanNode aPath = (PropertyPathPlanNode) mCurr;
                        
            PlanNode aOldNode = mCurr;
            mCurr = aPath.getPath();
            theNode.getPath().accept(this);
            mCurr = aOldNode;
                
            // if those are isomorphic, check the path
            if (isIsomorphic()) {
                if (!map(aPath.getContext(), theNode.getContext()) || 
                        !map(aPath.getPathStart(), theNode.getPathStart()) || 
                        !map(aPath.getPathEnd(), theNode.getPathEnd()) ||
                        aPath.getMinLength() != theNode.getMinLength()) {
                    abort();
                }
            }
     
        }

        @Override
        public void visit(PropertyFunctionPlanNode theNode) {
            // Compared with equals, so no variable renaming applies here.
            mIso = mCurr.equals(theNode);
        }

        @Override
        public void visit(OrderPlanNode theNode) {
            // Order conditions are paired by position. An equal pair is accepted without comparing
            // expressions, so it adds no variable pairs; otherwise both must sort in the same
            // direction and their expressions must be isomorphic under the shared mapping.
            super.visit(theNode);
    
            if (isIsomorphic()) {
                OrderPlanNode aNode = (OrderPlanNode) mCurr;
                if (theNode.getOrder().size() != aNode.getOrder().size()) {
                    abort();
                    return;
                }
    
                for (int i = 0; i < theNode.getOrder().size(); i++) {
                    OrderBy aOrderBy = aNode.getOrder().get(i), aOther = theNode.getOrder().get(i);
    
                    if (!aOrderBy.equals(aOther)) {
                        // True when both are ascending or both are descending; mixed directions
                        // fail.
                        if (aOrderBy.isAscending() && aOther.isAscending() || !aOrderBy.isAscending() && !aOther.isAscending()) {
                            mExprChecker.check(aOrderBy.getExpression(), aOther.getExpression());
                            if (!isIsomorphic()) {
                                abort();
                                return;
                            }
                        }
                        else {
                            abort();
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void visit(MovePlanNode theNode) {
            // Compared with equals, so the nodes must be literally equal.
            mIso = mCurr.equals(theNode);
        }

        @Override
        public void visit(ModifyPlanNode theNode) {
            // Dataset descriptions must be equal. The insert, delete and where parts are then
            // compared with the same mapping through isomorphic, where two absent parts count as a
            // match and one absent part as a mismatch.
            ModifyPlanNode aNode = (ModifyPlanNode) mCurr;
    
            if (!aNode.getDataset().equals(theNode.getDataset())) {
                abort();
                return;
            }
    
            if (!isomorphic(aNode.getInsert(), theNode.getInsert()) || !isomorphic(aNode.getDelete(), theNode.getDelete())
                    || !isomorphic(aNode.getWhere(), theNode.getWhere())) {
                abort();
            }

        }
        
        /**
         * Compared by position only; unlike union and inner join, no swapped attempt is made.
         */
        @Override
        public void visit(MinusPlanNode theNode) {
            if (!assertType(theNode)) {
                return;
            }
            binaryIso(theNode);
        }

        /**
         * A materialisation node never matches anything, even an equal one.
         */
        @Override
        public void visit(MaterialisationPlanNode theNode) {
            // can't, or I at least don't know what to do
            mIso = false;
        }

        @Override
        public void visit(LoadPlanNode theNode) {
            // Compared with equals, so the nodes must be literally equal.
            mIso = mCurr.equals(theNode);
        }

        @Override
        public void visit(InsertDataPlanNode theNode) {
            // Ground data is compared with Graphs.isomorphic on the two graphs, so it neither
            // reads nor extends mMapping.
            super.visit(theNode);
    
            InsertDataPlanNode aNode = (InsertDataPlanNode) mCurr;
            if (!Graphs.isomorphic(theNode.getGraph(), aNode.getGraph())) {
                abort();
            }
        }

        @Override
        public void visit(DescribePlanNode theNode) {
            // After the base visit the describe strategies must be equal, and the child is then
            // compared through unaryIso.
            super.visit(theNode);
            
            if (!isIsomorphic()) {
                return;
            }
            DescribePlanNode aNode = (DescribePlanNode) mCurr;
            if (!aNode.getDescribeStrategy().equals(theNode.getDescribeStrategy())) {
                abort();
            }
            
            if (isIsomorphic()) {
                unaryIso(theNode);
            }
        }

        @Override
        public void visit(DeleteDataPlanNode theNode) {
            // As for inserted data, the graphs are compared by Graphs.isomorphic, independent of
            // the variable mapping.
            super.visit(theNode);
    
            DeleteDataPlanNode aNode = (DeleteDataPlanNode) mCurr;
            if (!Graphs.isomorphic(theNode.getGraph(), aNode.getGraph())) {
                abort();
            }
        }

        @Override
        public void visit(CreatePlanNode theNode) {
            // Compared with equals, so the nodes must be literally equal.
            mIso = mCurr.equals(theNode);
        }

        @Override
        public void visit(CopyPlanNode theNode) {
            // Compared with equals, so the nodes must be literally equal.
            mIso = mCurr.equals(theNode);
        }

        @Override
        public void visit(ClearPlanNode theNode) {
            // Compared with equals, so the nodes must be literally equal.
            mIso = mCurr.equals(theNode);
        }

        @Override
        public void visit(BindPlanNode theNode) {
            // Bindings are paired by the rank of their variable ids: both key sets are sorted
            // ascending and matched position by position. For example, keys {3, 7} and {10, 4}
            // give the pairs 3 with 4 and 7 with 10, and each pair's expressions must then be
            // isomorphic.
            super.visit(theNode);
            
            if (isIsomorphic()) {
                Map<Integer, Expression> aBindings = ((BindPlanNode) mCurr).getBindings(),
                        aOtherBindings = theNode.getBindings();
    
                if (aBindings.size() != aOtherBindings.size()) {
                    abort();
                    return;
                }
    
                final ImmutableSortedSet<Integer> aBindingsKeys = FluentIterable.from(aBindings.keySet()).toSortedSet(Comparator.naturalOrder());
    
                Iterator<Integer> aOtherBindingsKeys = FluentIterable.from(aOtherBindings.keySet()).toSortedSet(Comparator.naturalOrder())
                        .iterator();
    
                for (int aVar : aBindingsKeys) {
                    final int aOtherVar = aOtherBindingsKeys.next();
                    // A failed map has already cleared the flag, so skipping the expression leaves
                    // the result false, and every later map call also fails.
                    if (!map(aVar, aOtherVar)) {
                        continue;
                    }
                    
                    mExprChecker.check(aBindings.get(aVar), aOtherBindings.get(aOtherVar));
    
                    if (!isIsomorphic()) {
                        abort();
                        break;
                    }
                }
            }
        }

        @Override
        public void visit(AddPlanNode theNode) {
            // Compared with equals, so the nodes must be literally equal.
            mIso = mCurr.equals(theNode);
        }

        @Override
        public void visit(ValuesPlanNode theNode) {
            // Value rows are matched without regard to order: each row of the first node needs an
            // unused isomorphic row of the second, and the mapping snapshot is restored after
            // every failed candidate, as in naryIso.
            super.visit(theNode);
            if (isIsomorphic()) {
                ValuesPlanNode aCurr = (ValuesPlanNode) mCurr;
                if (theNode.getBindings().size() != aCurr.getBindings().size()) {
                    abort();
                    return;
                }

                Set<Bindings> aBindings = Sets.newHashSet(theNode.getBindings());

                BiMap<Integer, Integer> aMappings = HashBiMap.create(mMapping);

                for (Bindings aCurrBinding : aCurr.getBindings()) {
                    boolean aFound = false;
                    Iterator<Bindings> aIter = aBindings.iterator();
                    while (aIter.hasNext()) {
                        Bindings aBinding = aIter.next();

                        if (iso(aCurrBinding, aBinding)) {
                            aFound = true;
                            aIter.remove();
                            aMappings.putAll(mMapping);
                            break;
                        }

                        mIso = true;
                        mMapping.clear();
                        mMapping.putAll(aMappings);
                    }

                    if (!aFound) {
                        abort();
                        return;
                    }
                }
            }
        }

        /**
         * Within a row, each binding must find a distinct binding of the other row whose variable
         * maps and whose value is equivalent. A failure returns false, possibly with the flag
         * cleared, and the caller resets it before the next row.
         */
        private boolean iso(Bindings theCurrBindings, Bindings theBindings) {
            Set<Binding> aOtherVars = Sets.newHashSet(theBindings);

            BiMap<Integer, Integer> aMappings = HashBiMap.create(mMapping);

            for (Binding aCurrBinding : theCurrBindings) {
                boolean aFound = false;
                Iterator<Binding> aIter = aOtherVars.iterator();
                while (aIter.hasNext()) {
                    Binding aBinding = aIter.next();
                    if (iso(aCurrBinding, aBinding)) {
                        aFound = true;
                        aIter.remove();
                        aMappings.putAll(mMapping);
                        break;
                    }

                    mIso = true;
                    mMapping.clear();
                    mMapping.putAll(aMappings);
                }

                if (!aFound) {
                    return false;
                }

            }

            return true;

        }

        private boolean iso(Binding theCurrBinding, Binding theBinding) {

            // The variable is mapped before the value is compared, so a pair whose values differ
            // can still have added a variable pair; callers remove it again from their snapshot.
            if (map(theCurrBinding.getVariable(), theBinding.getVariable()) && iso(theCurrBinding.getValue(), theBinding.getValue())) {
                return true;
            }

            abort();
            return false;
        }

        @Override
        public void visit(UpdateSequencePlanNode theNode) {
            // not this one, it is unlikely to be the same
            // at this point, but their contents *may be* isomorphic
            UpdateSequencePlanNode aNode = (UpdateSequencePlanNode) mCurr;
    
            // Update sequences must have the same length and match update by update, in order,
            // each through isomorphic under the shared mapping.
            Iterator<UpdatePlanNode> aIter = theNode.getUpdates().iterator();
    
            for (UpdatePlanNode aUpdate : aNode.getUpdates()) {
                if (!aIter.hasNext() || !isomorphic(aUpdate, aIter.next())) {
                    abort();
                    break;
                }
            }
            // Updates left over in the second sequence mean it is longer, which fails the match.
            if (aIter.hasNext()) {
                abort();
            }
        }

        /**
         * Determine if two variables {@code theVar1} and {@code theVar2} map to each other.
         * 
         * @param theVar1
         * @param theVar2
         * @return {@code true} if {@code theVar1} maps to {@code theVar2}
         */
        private boolean map(QueryTerm theVar1, QueryTerm theVar2) {
            if (!isIsomorphic()) {
    
                return false;
            }
    
            // Exactly one null term returns false without clearing the flag, so the caller has to
            // abort.
            if (theVar1 == null && theVar2 != null || theVar1 != null && theVar2 == null) {
                return false;
            }
    
            // The same reference, including two nulls, matches without touching the mapping.
            if (theVar1 == theVar2) {
                return true;
            }
            else if (theVar1.isConstant() && theVar2.isConstant()) {
                // Two constants match only on equal values and are never entered in the mapping.
                return theVar1.getValue().equals(theVar2.getValue()) ? true : abort();
            }
            else {
                // Every other case goes through the integer names, so a variable is renamed the
                // same way everywhere it appears.
                return map(theVar1.getName(), theVar2.getName());
            }
        }
    
        /**
         * Determine if two variables {@code theVarName1} and {@code theVarName2} map to each other.
         * 
         * @param theVarName1
         * @param theVarName2
         * @return {@code true} if {@code theVarName1} maps to {@code theVarName2}
         */
        private boolean map(int theVarName1, int theVarName2) {
            if (!isIsomorphic()) {
    
                return false;
            }
    
            // Negative ids are rejected outright.
            if (theVarName1 < 0 || theVarName2 < 0) {
                return abort();
            }
    
            // The first pairing of an id fixes its image. With mapping {1→5}, map(1, 5) succeeds
            // again, map(1, 6) fails because the image differs, and map(2, 5) fails because
            // HashBiMap.put throws IllegalArgumentException when 5 is already the image of another
            // key.
            Integer aVar1Image = mMapping.get(theVarName1);
            if (aVar1Image == null) {
                try {
                    mMapping.put(theVarName1, theVarName2);
                }
                catch (IllegalArgumentException e) {
                    return abort();
                }
            }
            else if (aVar1Image != theVarName2) {
                // The != test above compares an Integer with an int, so it unboxes and compares
                // values, not references.
                return abort();
            }
    
            return true;
        }
    
        /**
         * Matches two collections as unordered sets, greedily and without revisiting earlier
         * pairs; two empty collections match. A size mismatch aborts, but an unmatched element
         * returns false with the flag restored to true, so callers must abort themselves.
         */
        private boolean map(Collection<Integer> theVars1, Collection<Integer> theVars2) {
            if (theVars1.size() != theVars2.size()) {
                return abort();
            }
    
            // Duplicates in theVars2 collapse into a single candidate in this set.
            Set<Integer> aOtherVars = Sets.newHashSet(theVars2);
    
            BiMap<Integer, Integer> aMappings = HashBiMap.create(mMapping);
    
            for (int aVar : theVars1) {
    
                boolean aFound = false;
    
                Iterator<Integer> aIter = aOtherVars.iterator();
    
                while (aIter.hasNext()) {
                    int aOtherVar = aIter.next();
                    if (map(aVar, aOtherVar)) {
                        aFound = true;
                        aIter.remove();
                        aMappings.putAll(mMapping);
                        break;
                    }
                    else {
                        mIso = true;
                        mMapping.clear();
                        mMapping.putAll(aMappings);
                    }
    
                }
                if (!aFound) {
                    return false;
                }
            }
            return true;
    
        }

        /**
         * Value equivalence for constants in value rows and expressions, independent of the
         * mapping. Equal values match and blank nodes otherwise never do. Literals whose datatype
         * objects are the same reference match when their double values are equal. A literal whose
         * doubleValue throws IllegalArgumentException counts as different.
         */
        private static boolean iso(Value theValue, Value theOtherValue) {
            if (theValue.equals(theOtherValue)) {
                return true;
            }
            else if (theValue instanceof BNode && theOtherValue instanceof BNode) {
                // can't really do much here
                return false;
            }
            else if (theValue instanceof Literal && theOtherValue instanceof Literal &&
                     ((Literal) theValue).datatype() == ((Literal) theOtherValue).datatype()) {
                // map = 1.0 == 1.0E0
                try {
                    return Literal.doubleValue((Literal)theValue) == Literal.doubleValue((Literal)theOtherValue);
                }
                catch (IllegalArgumentException e) {
    
                    return false;
                }
            }
            else {
                return false;
            }
        }

        /**
         * A simple isomorphism check for expressions, which also maps variables.
         */
        private final class ExprIso extends BaseExpressionVisitor {

            /**
             * Expression of the first plan paired with the expression of the second being visited;
             * it hides the outer mCurr, which Exists reaches through NodeIso.this.
             */
            private Expression mCurr;

            /**
             * Same effect as abort(), without the return value.
             */
            private void notIsomorphic() {
                mIso = false;
            }

            /**
             * Saves and restores mCurr so that the nested calls from Compare and from argument
             * lists can recurse. The returned value is the shared flag, so a failure from before
             * the call also returns false.
             */
            public boolean check(Expression theConstraint, Expression theOtherConstraint) {
                Expression aOldCurr = mCurr;

                mCurr = theConstraint;
                theOtherConstraint.accept(this);
                mCurr = aOldCurr;

                return mIso;
            }

            /**
             * Expression kinds without their own handling never match.
             */
            @Override
            protected void defaultVisit(Expression theExpr) {
                abort();
            }

            /**
             * Exists sub-plans are compared through the outer isomorphic, which moves the outer
             * mCurr; the finally block puts it back for the plan walk that contains this
             * expression.
             */
            @Override
            public void visit(Exists theExpr) {
                if (!(mCurr instanceof Exists)) {
                    abort();
                    return;
                }
                Exists aExists = (Exists) mCurr;
                final PlanNode aPrev = NodeIso.this.mCurr;
                
                try {
                    isomorphic(aExists.getNode(), theExpr.getNode());
                } finally {
                    NodeIso.this.mCurr = aPrev;
                }
            }

            @Override
            public void visit(Compare theExpr) {
                // Operators must be identical, and arguments are compared in order, first with
                // first and second with second. Both checks share the mapping, so a variable used
                // in both arguments must map the same way.
                if (!(mCurr instanceof Compare)) {
                    abort();
                    return;
                }
    
                Compare aCurr = (Compare) mCurr;
    
                if (aCurr.getOp() != theExpr.getOp()) {
                    abort();
                    return;
                }
    
                if (!(check(aCurr.getFirstArg(), theExpr.getFirstArg()) && check(aCurr.getSecondArg(), theExpr.getSecondArg()))) {
                    abort();
                }
            }

            @Override
            protected void visitWithArgs(Expression theExpr) {
                // Generic handling for expressions with argument lists: the exact class and the
                // argument count must match, and arguments are then compared by position, stopping
                // at the first failure.
                if (!theExpr.getClass().equals(mCurr.getClass())) {
                    abort();
                    return;
                }
    
                if (mCurr.getArgs().size() != theExpr.getArgs().size()) {
                    abort();
                    return;
                }
    
                Expression aCurr = mCurr;
                int aIndex = 0;
                for (Expression aArg : theExpr.getArgs()) {
                    check(aCurr.getArgs().get(aIndex++), aArg);
                    if (!isIsomorphic()) {
                        break;
                    }
                }
    
                mCurr = aCurr;
            }

            @Override
            public void visit(And theExpr) {
                // Conjunction is commutative, so a failed positional comparison is retried with
                // the operands crossed; only the flag is reset before the retry.
                super.visit(theExpr);
       
                // try to flip left to right
                if (!isIsomorphic() && mCurr instanceof And) {
                    mIso = true;
                    Expression aOldNode = mCurr;
       
                    mCurr = ((And) mCurr).getFirstArg();
                    theExpr.getSecondArg().accept(this);
       
                    mCurr = aOldNode;
       
                    if (!isIsomorphic()) {
                        return;
                    }
       
                    mCurr = ((And) mCurr).getSecondArg();
                    theExpr.getFirstArg().accept(this);
       
                    mCurr = aOldNode;
                }
            }
            @Override
            public void visit(Constant theExpr) {
                // Constant values are compared with iso(Value, Value), so numeric literals of one
                // datatype match by numeric value; a non-constant on the first side fails.
                if (mCurr instanceof Constant) {
                    Constant aConstant = (Constant) mCurr;
                    if (!iso(aConstant.getValue().value(), theExpr.getValue().value())) {
                        notIsomorphic();
                    }
                }
                else {
                    abort();
                }
    
            }

            @Override
            public void visit(Variable theProvider) {
                // Variables go through map(QueryTerm, QueryTerm) and extend the same renaming used
                // for scans and other plan nodes.
                if (mCurr instanceof Variable) {
                    if (!map((Variable) mCurr, theProvider)) {
                        notIsomorphic();
                    }
                }
                else {
                    abort();
                }
    
            }

         
        }
    }

}
