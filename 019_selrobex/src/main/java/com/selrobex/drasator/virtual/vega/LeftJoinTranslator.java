/*
 * Translates a chain of left outer joins into a relational query by visiting the join tree left
 * side first. While the left scope has no nested joins, its scans are collected in a ScanMapper. A
 * right side that is a single scan, has no join constraint and is already mapped is folded into
 * that mapper as an optional scan. Otherwise the collected scans become a union query, which is
 * left-joined with the right side translated separately. Non-join nodes go to the supplied
 * translator function.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.function.Function;

import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

public class LeftJoinTranslator extends BasePlanNodeVisitor {
    
    private final RelBuilderContext mRelBldCtx;
	private final MappedPredicateIndex mMappedPredicateIndex;
	private final Function<PlanNode, RelQuery> mTranslator;
	
	/**
	 * Holds the left side while it is still a set of scans. It is set to null once those scans are
	 * turned into mRelQuery.
	 */
	private ScanMapper mScans;
	private RelQuery mRelQuery = null;
	
	public LeftJoinTranslator(RelBuilderContext theRelBldCtx,
			MappedPredicateIndex theMappedPredicateIndex,
			Function<PlanNode, RelQuery> theTranslator) {
	    mRelBldCtx = theRelBldCtx;
	    mMappedPredicateIndex = theMappedPredicateIndex;
	    mTranslator = theTranslator;
	}
	
	private static boolean isAtomic(ScopeNode theNode) {
		return Iterables.isEmpty(theNode.getJoined());
	}
	
	private static boolean isLeafJoin(ScopeNode theLeft, ScopeNode theRight) {
		return isAtomic(theLeft) && isAtomic(theRight);
	}
	
	private static boolean oneScan(ScopeNode theNode) {
		return Iterables.size(theNode.getScans()) == 1;
	}
	
	private static boolean canCollapseRight(ScopeNode theNode) {
		return isAtomic(theNode) && oneScan(theNode);
	}
	
	private static ScanNode theScan(ScopeNode theNode) {
		Preconditions.checkArgument(oneScan(theNode));
		return theNode.getScans().iterator().next();
	}
	
	@Override
    protected void binaryVisit(BinaryPlanNode theNode) {
    	// A non-join node can only start the chain, before any left side has been built.
    	Preconditions.checkState(mRelQuery == null && mScans == null);
    	mRelQuery = mTranslator.apply(theNode);
    }
	
	@Override
	protected void unaryVisit(UnaryPlanNode theNode) {
		Preconditions.checkState(mRelQuery == null && mScans == null);
    	mRelQuery = mTranslator.apply(theNode);
	}
	
	@Override
	protected void naryVisit(NaryPlanNode theNode) {
		Preconditions.checkState(mRelQuery == null && mScans == null);
    	mRelQuery = mTranslator.apply(theNode);
	}
	
	private RelQuery buildLeftJoin(RelQuery theLeftQuery, RelQuery theRightQuery, Expression theJoinCondition) {
		if (mRelBldCtx.isEmpty(theLeftQuery.getRelNode())) return theLeftQuery;
		if (mRelBldCtx.isEmpty(theRightQuery.getRelNode())) return theLeftQuery;
		
		if (theJoinCondition != null) {
			// Pushes both inputs and a temporary inner join so that the condition's variables
			// resolve against the combined row, looking each one up in the left bindings first.
			// build() then pops and discards that temporary join, and the translated condition
			// goes to leftJoin.
			mRelBldCtx.mRelBuilder
					.push(theLeftQuery.getRelNode())
					.push(theRightQuery.getRelNode())
					.join(JoinRelType.INNER);
			RexNode aConstraint = ExprToRexNode.translate(theJoinCondition,
					mRelBldCtx,
					var -> theLeftQuery.getVarBindings().containsKey(var) ? theLeftQuery.getVarBindings().get(var) : theRightQuery.getVarBindings().get(var));
			mRelBldCtx.mRelBuilder.build();
			
			return mRelBldCtx.leftJoin(theLeftQuery, theRightQuery, aConstraint);
		} else {
			return mRelBldCtx.leftJoin(theLeftQuery, theRightQuery);
		}
	}
    
    @Override
    public void visit(SingletonNode theNode) {
    	throw new UnsupportedOperationException();
    }
    
    @Override
    public void visitJoin(JoinPlanNode theNode) {
    	Preconditions.checkArgument(theNode.getOuterType().isLeftOuter(), "Plan should be collapsed. Left join expected");
    	
    	ScopeNode aLeft = (ScopeNode) theNode.getLeft();
    	ScopeNode aRight = (ScopeNode) theNode.getRight();
    	
		if (isAtomic(aLeft)) {
			mScans = new ScanMapper(mMappedPredicateIndex);
			aLeft.getScans().forEach(mScans::mapScan);
		} else {
			aLeft.accept(this);
		}
		
		Preconditions.checkState(mRelQuery != null || mScans != null);
		
		// Folding requires that the left side is still scans, that the join has no constraint, and
		// that the right scope is one scan with no nested joins that the mapper already maps.
		if (mScans != null && theNode.getConstraint() == null && canCollapseRight(aRight) && mScans.mapsInstance(theScan(aRight))) {
			mScans.mapScan(theScan(aRight), true);
		} else {
			if (mScans != null) {
				mRelQuery = mRelBldCtx.ofJoinedMappingInstancesUnion(mScans.getInstancesUnion());
				mScans = null;
			}
			
			RelQuery aRightQuery = mTranslator.apply(aRight);
			
			mRelQuery = buildLeftJoin(mRelQuery, aRightQuery, theNode.getConstraint());
		}
    }
    
    public static RelQuery translate(
    		RelBuilderContext theRelBldCtx,
    		MappedPredicateIndex theMappedPredicateIndex,
    		Function<PlanNode, RelQuery> theTranslator,
    		JoinPlanNode theJoin) {
    	LeftJoinTranslator aLeftJoinTranslator = new LeftJoinTranslator(theRelBldCtx, theMappedPredicateIndex, theTranslator);
    	theJoin.accept(aLeftJoinTranslator);
    	// Null means every right side was folded into the scans, so their union becomes the
    	// result.
    	if (aLeftJoinTranslator.mRelQuery != null) {
    		return aLeftJoinTranslator.mRelQuery;
    	} else {
    		return theRelBldCtx.ofJoinedMappingInstancesUnion(aLeftJoinTranslator.mScans.getInstancesUnion());
    	}
    }
}
