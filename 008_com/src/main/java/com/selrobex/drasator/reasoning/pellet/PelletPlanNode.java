/*
 * Plan node that holds a Pellet knowledge base and select query and turns them into a PelletOp
 * when the plan is translated. Nodes are made through the nested builder, either from a ready
 * query or from scan nodes parsed into a query pattern, with a singleton plan node as the
 * argument. Translation succeeds only when the execution context offers a BlackoutConnection. The
 * node's variable sets are taken from its argument, costs are estimated by ReasoningCosts, and
 * equality depends on the node type and the query.
 */
package com.selrobex.drasator.reasoning.pellet;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractReasoningNodeBuilder;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.blackout.BlackoutConnection;
import com.selrobex.drasator.reasoning.blackout.ReasoningCosts;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Objects;

public class PelletPlanNode extends AbstractReasoningPlanNode {

	/**
	 * The knowledge base
	 */
	private final KnowledgeBase mKB;

	/**
	 * The query to convey
	 */
	private final SelectQuery mQuery;

	/**
	 * Passes an empty child list and the Pellet operator type, and takes every variable set from
	 * the argument node.
	 */
	PelletPlanNode(final PlanNode theArg, final KnowledgeBase theKB, final SelectQuery theQuery, final double theCost,
				   final Cardinality theCardinality) {
		super(theArg,
			  ImmutableList.of(),
			  ReasoningOperatorType.Pellet,
			  theCost,
			  theCardinality,
			  theArg.getSubjectVars(),
			  theArg.getPredicateVars(),
			  theArg.getObjectVars(),
			  theArg.getContextVars(),
			  theArg.getAssuredVars(),
			  theArg.getAllVars());

		mKB = theKB;
		mQuery = theQuery;
	}

	@Override
	public ReasoningOperator translate(final ExecutionContext theExecutionContext, final Operator theNode) throws TranslateException {
		// A connection that cannot be viewed as a ReasonerConnection becomes null here.
		ReasonerConnection rconn = theExecutionContext.getConnection()
																		   .as(ReasonerConnection.class)
																		   .orElse(null);

		// Translation fails both when no reasoner connection exists and when the connection is not
		// a BlackoutConnection.
		if (rconn == null) {
			throw new TranslateException("No connection to a reasoner was provided.  Reasoning is most likely disabled.");
		}
		else if (!(rconn instanceof BlackoutConnection)) {
			throw new TranslateException("Cannot use a Blackout operator with a non-blackout reasoner");
		}

		// The given operator becomes the argument of the new PelletOp.
		return new PelletOp(theExecutionContext, theNode, mKB, mQuery);
	}

	@Override
	public PlanNode copy() {
		// The copy shares the argument, knowledge base and query and keeps the same cost and
		// cardinality.
		return new PelletPlanNode(getArg(), mKB, mQuery, getCost(), getCardinality());
	}

	@Override
	protected ReasoningNodeBuilder createBuilder() {
		return new PelletPlanNodeBuilder(mKB, mQuery);
	}

	protected boolean canEquals(final Object theObj) {
		return theObj instanceof PelletPlanNode;
	}

	@Override
	public int hashCode() {
		// Matches equals: the knowledge base is left out, so two nodes with equal type and query
		// have equal hashes.
		return Objects.hash(mType, mQuery);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Superclass equality is checked first, then the queries are compared.
		if (!super.equals(o)) return false;
		final PelletPlanNode that = (PelletPlanNode) o;
		return mQuery.equals(that.mQuery);
	}

	@Override
	public String toString() {
		// Drops the leading "SELECT DISTINCT *" and WHERE text, so only the query pattern is
		// shown.
		return mQuery.toString().replace("SELECT DISTINCT *\nWHERE ", "").trim();
	}

	public void estimate(final Costs.CostingContext theContextContext) {
		ReasoningCosts.estimate(this, theContextContext);
	}

	private static class PelletPlanNodeBuilder extends AbstractReasoningNodeBuilder {

		private final KnowledgeBase mKB;

		private SelectQuery mQuery;

		private PelletPlanNodeBuilder(final KnowledgeBase theKB, final SelectQuery theQuery) {
			mKB = theKB;
			mQuery = theQuery;
			type(ReasoningOperatorType.Pellet);
		}

		@Override
		protected void validate() {
			// A null query fails with NullPointerException before the superclass checks run.
			Preconditions.checkNotNull(mQuery);
			super.validate();
		}

		@Override
		protected PelletPlanNode createNode() {
			return new PelletPlanNode(mArg, mKB, mQuery, mCost, mCardinality);
		}

		/**
		 * Replaces the query given to the constructor.
		 */
		protected PelletPlanNodeBuilder query(SelectQuery theQuery) {
			mQuery = theQuery;
			return this;
		}
	}

	public static PelletPlanNode create(SelectQuery theQuery, KnowledgeBase kb) {
		// Uses the singleton plan node as the argument; the cast expects build to return the node
		// made by createNode.
		return (PelletPlanNode) new PelletPlanNodeBuilder(kb, theQuery).arg(PlanNodes.singleton()).build();
	}

	public static PelletPlanNode create(Collection<ScanNode> theScans, KnowledgeBase theKB) {
		// Names each variable by the decimal string of its value, which is the form
		// PelletOp.getVars parses back into integers.
		return create(QueryFactory.selectAll()
								  .where(PelletUtils.parseScans(theScans, var -> String.valueOf(var), theKB))
								  .build(),
					  theKB);
	}
}
