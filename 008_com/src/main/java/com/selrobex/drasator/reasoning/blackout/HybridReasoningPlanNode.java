/*
 * Turns a single Blackout reasoning atom (type, direct type, property, TBox or top) into a query
 * plan node and, when the plan runs, into the matching reasoning operator. The static factories
 * put the atom's terms into a fixed positional layout and build the node through
 * HybridReasoningNodeBuilder. The builder computes the subject, predicate, object, context,
 * assured and all-variable sets from that layout. translate needs a Blackout reasoner connection.
 * For every type except TBox it returns an EmptyOp before reading any reasoner state if the
 * context or the scoped dataset is empty. Equality and hashing add the atom type to what the
 * superclass compares.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.TermType;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractReasoningNodeBuilder;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.impl.EmptyOp;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

/**
 * <p>A reasoning PlanNode that encapsulates type, property, tbox, and top operators for the
 * Blackout reasoner.</p>
 *
 */
final class HybridReasoningPlanNode extends AbstractReasoningPlanNode {

	/**
	 * An optional constant value or variable to identify the context to perform this operation in.
	 */
	protected final QueryTerm mContextVar;
	
	/**
	 * The type of atom this query represents
	 */
	protected final TermType mAtomType;
	
	/**
	 * The dataset to constrain the matches to.
	 */
	protected final ScopedDataset mScopedDataset;

	/**
	 * Receives variable sets already computed by HybridReasoningNodeBuilder.createNode. Only the
	 * context term, scoped dataset and atom type are kept here; the rest goes to the superclass.
	 */
	HybridReasoningPlanNode(final PlanNode theArg,
	                        final ImmutableList<QueryTerm> theTerms,
	                        final QueryTerm theContextVar,
	                        final ScopedDataset theActiveGraph,
	                        final TermType theAtomType,
	                        final ReasoningOperatorType theType,
	                        final double theCost,
	                        final Cardinality theCardinality,
	                        final ImmutableSet<Integer> theSubjVars,
	                        final ImmutableSet<Integer> thePredVars,
	                        final ImmutableSet<Integer> theObjVars,
	                        final ImmutableSet<Integer> theContextVars,
	                        final ImmutableSet<Integer> theAssuredVars,
	                        final ImmutableSet<Integer> theAllVars) {
		super(theArg, theTerms, theType, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars,
				theAssuredVars, theAllVars);
		
		mContextVar = theContextVar;
		mAtomType = theAtomType;
		mScopedDataset = theActiveGraph;
	}

	/**
	 * Backs copy(). The copy shares the same atom type, context term and dataset references as the
	 * source node.
	 */
	protected HybridReasoningPlanNode(HybridReasoningPlanNode theNode) {
		super(theNode);
		
		mAtomType = theNode.mAtomType;
		mContextVar = theNode.mContextVar;
		mScopedDataset = theNode.mScopedDataset;
	}
	
	public ScopedDataset getScopedDataset() {
		return mScopedDataset;
	}
	
	/**
	 * Checks the connection first, then may short-circuit to EmptyOp, and only then fetches
	 * reasoner state and picks the operator for the node's reasoning type.
	 */
	@Override
	public Operator translate(ExecutionContext theConn, Operator theNode) throws TranslateException {
		ReasonerConnection aRConn = theConn.getConnection().as(ReasonerConnection.class)
				.orElse(null);

		// orElse(null) gives null when the connection has no ReasonerConnection view, so a plan
		// with this node cannot run without a reasoner.
		if (aRConn == null) {
			throw new TranslateException("No connection to a reasoner was provided.  Reasoning is most likely disabled.");
		}
		// The cast to BlackoutConnection further down relies on this check.
		if (!(aRConn instanceof BlackoutConnection)) {
			throw new TranslateException("Cannot use a Blackout operator with a non-blackout reasoner");
		}
		
		ReasoningOperatorType aType = getReasoningOpType();
		
		// TBox acts on the T-Box and doesn't involve scoping so we skip the early bounding
		// optimization
		if (aType != ReasoningOperatorType.TBox) {
			// constant context with index -3
			// or scopedDataset graphs translate to empty list
			boolean isEmptyContext = (mContextVar != null && 
										 mContextVar.isConstant() && 
										 mContextVar.getIndex() == -3L) ||
									 mScopedDataset.translate(theConn.getMappings()).length == 0;
		    
			// For example, a constant context whose index is -3, or a dataset whose graphs
			// translate to a zero-length array, yields EmptyOp. In that case the reasoner state is
			// never requested.
			if (isEmptyContext) {
		        return new EmptyOp(theConn);
		    }
		}
		
		BlackoutConnection aConn = (BlackoutConnection) aRConn;
		BlackoutReasonerState aState;
		try {
			// The state is fetched once per translation and handed to whichever operator is built.
			// A ReasoningException is rewrapped so callers only deal with TranslateException.
			aState = aConn.getReasonerState();
		}
		catch (ReasoningException e) {
			throw new TranslateException(e);
		}

		List<QueryTerm> aTerms = getTerms();

		// Terms arrive in the factory's order, and TOP reads only the first one. TBox is the only
		// operator built without the scoped dataset. The two type cases differ only in the leading
		// boolean. Both type cases take non-individuals from the connection, whereas TOP takes
		// them from the reasoner state.
		switch (getReasoningOpType()) {
			case TOP:
				return new TopOp(aState.getNonIndividuals(), theConn, aTerms.get(0), mContextVar, mScopedDataset, theNode);
			case TBox:
				return new TBoxOp(aConn.getKB(), aState, theConn, aTerms, mContextVar, theNode, mAtomType);
			case Hybrid_Property:
				return new PropertyOp(aConn.getKB(), aState, theConn, aTerms, mContextVar, mScopedDataset, theNode, mAtomType);
			case Hybrid_Type:
				return new TypeOp(false, aConn.getKB(), aState, theConn, aTerms, mContextVar, mScopedDataset, theNode, mAtomType, getNonIndividuals(aConn));
			case Hybrid_Type_Direct:
				return new TypeOp(true, aConn.getKB(), aState, theConn, aTerms, mContextVar, mScopedDataset, theNode, mAtomType, getNonIndividuals(aConn));
			default:
				throw new TranslateException("Unsupported reasoning operator sub-type: " + getReasoningOpType());
		}
	}

	/**
	 * Cost and cardinality work is delegated entirely to ReasoningCosts, which receives this node.
	 */
	public void estimate(final Costs.CostingContext theContextContext) {
		ReasoningCosts.estimate(this, theContextContext);
	}

	/**
	 * Rewraps the connection's ReasoningException so translate keeps a single checked exception
	 * type.
	 */
	private LongSet getNonIndividuals(BlackoutConnection theConn) throws TranslateException {
		try {
			return theConn.getNonIndividuals();
		}
		catch (ReasoningException theE) {
			throw new TranslateException(theE);
		}
	}
	
	/**
	 * The terms are laid out as (subject, object). createNode maps position 0 to subject variables
	 * and position 1 to object variables.
	 */
	public static HybridReasoningPlanNode type(QueryTerm theSubject,
	                                           QueryTerm theObject,
	                                           QueryTerm theContextVar,
	                                           ScopedDataset theScopedDataset,
	                                           TermType theAtomType) {
		return create(ReasoningOperatorType.Hybrid_Type, ImmutableList.of(theSubject, theObject), theContextVar, theScopedDataset, theAtomType);
	}
	
	/**
	 * Same layout as type; only the operator type differs, which later selects the direct TypeOp.
	 */
	public static HybridReasoningPlanNode directType(QueryTerm theSubject,
	                                                 QueryTerm theObject,
	                                                 QueryTerm theContextVar,
	                                                 ScopedDataset theScopedDataset,
	                                                 TermType theAtomType) {
		return create(ReasoningOperatorType.Hybrid_Type_Direct, ImmutableList.of(theSubject, theObject), theContextVar, theScopedDataset, theAtomType);
	}
	
	/**
	 * Three-term layout (subject, predicate, object), which createNode reads by position 0, 1 and
	 * 2.
	 */
	public static HybridReasoningPlanNode property(QueryTerm theSubject,
	                                               QueryTerm thePredicate,
	                                               QueryTerm theObject,
	                                               QueryTerm theContextVar,
	                                               ScopedDataset theScopedDataset,
	                                               TermType theAtomType) {
		return create(ReasoningOperatorType.Hybrid_Property, ImmutableList.of(theSubject, thePredicate, theObject), theContextVar, theScopedDataset, theAtomType);
	}
	
	/**
	 * Same layout as property. The scoped dataset is stored, but translate neither checks it for
	 * emptiness nor passes it to TBoxOp.
	 */
	public static HybridReasoningPlanNode tbox(QueryTerm theSubject,
                                               QueryTerm thePredicate,
                                               QueryTerm theObject,
                                               QueryTerm theContextVar,
                                               ScopedDataset theScopedDataset,
                                               TermType theAtomType) {
		return create(ReasoningOperatorType.TBox, ImmutableList.of(theSubject, thePredicate, theObject), theContextVar, theScopedDataset, theAtomType);
	}

	/**
	 * Takes only a subject term, and the atom type is always TYPE_ASSERTION.
	 */
	public static HybridReasoningPlanNode top(QueryTerm theSubject,
                                               QueryTerm theContext,
                                               ScopedDataset theScopedDataset) {
		return create(ReasoningOperatorType.TOP, ImmutableList.of(theSubject), theContext, theScopedDataset, TermType.TYPE_ASSERTION);
	}
	
	/**
	 * Every factory ends here. The argument is always PlanNodes.singleton(), so the variables
	 * inherited in createNode are whatever that node reports.
	 */
	private static HybridReasoningPlanNode create(ReasoningOperatorType theOpType,
	                                        List<QueryTerm> theTerms,
	                                        QueryTerm theContextVar,
	                                        ScopedDataset theScopedDataset,
	                                        TermType theAtomType) {
		return (HybridReasoningPlanNode)new HybridReasoningNodeBuilder().activeGraph(theScopedDataset)
				.context(theContextVar)
				.term(theAtomType)
		        .arg(PlanNodes.singleton())
		        .terms(theTerms)
		        .type(theOpType)
		        .build();
	}

	/**
	 * Holds the three Blackout-specific values alongside the inherited builder state until
	 * createNode assembles the node.
	 */
	static class HybridReasoningNodeBuilder extends AbstractReasoningNodeBuilder {

		protected TermType mAtomType;
		protected ScopedDataset mActiveGraph;
		protected QueryTerm mContextVar;

		public HybridReasoningNodeBuilder term(final TermType theAtomType) {
			mAtomType = theAtomType;
			return this;
		}

		/**
		 * A constant term adds nothing. i must be a valid position in mTerms, which holds because
		 * each factory's list length matches the positions read for its type.
		 */
		private void addVar(final int i, final ImmutableSet.Builder<Integer> theVars) {
			final QueryTerm aTerm = mTerms.get(i);
			if (!aTerm.isConstant()) {
				theVars.add(aTerm.getName());
			}
		}

		public HybridReasoningNodeBuilder activeGraph(ScopedDataset theActiveGraph) {
			mActiveGraph = theActiveGraph;
			return this;
		}
		
		public HybridReasoningNodeBuilder context(QueryTerm theContextVar) {
			mContextVar = theContextVar;
			return this;
		}
		
		/**
		 * Starts each variable set from the argument's own sets, then adds this atom's variables
		 * by position. For example, property(?s, <p>, ?o) adds ?s to the subject set and ?o to the
		 * object set, and leaves the predicate set unchanged because <p> is constant.
		 */
		@Override
		protected HybridReasoningPlanNode createNode() {
			final ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
			
			aSubjVars.addAll(mArg.getSubjectVars());
			aPredVars.addAll(mArg.getPredicateVars());
			aObjVars.addAll(mArg.getObjectVars());
			aCtxVars.addAll(mArg.getContextVars());
			aAllVars.addAll(mArg.getAllVars());
			
			if (mType == ReasoningOperatorType.Hybrid_Type || mType == ReasoningOperatorType.Hybrid_Type_Direct) {
				addVar(0, aSubjVars);
				addVar(1, aObjVars);
			}
			else if (mType == ReasoningOperatorType.Hybrid_Property) {
				addVar(0, aSubjVars);
				addVar(1, aPredVars);
				addVar(2, aObjVars);
			}
			else if (mType == ReasoningOperatorType.TBox) {
				addVar(0, aSubjVars);
				addVar(1, aPredVars);
				addVar(2, aObjVars);
			}
			else if (mType == ReasoningOperatorType.TOP) {
				addVar(0, aSubjVars);
			}

			ImmutableSet<Integer> aSubjs = aSubjVars.build();
			ImmutableSet<Integer> aPreds = aPredVars.build();
			ImmutableSet<Integer> aObjs = aObjVars.build();
			
			// The all-variables set is the union of the argument's set and the three positional
			// sets just built.
			aAllVars.addAll(aSubjs);
			aAllVars.addAll(aPreds);
			aAllVars.addAll(aObjs);
			
			// A variable context term joins only the all-variables set; the context set stays as
			// inherited from the argument.
			if (mContextVar != null && mContextVar.isVariable()) {
				aAllVars.add(mContextVar.getName());
			}

			final ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();
			aAssured.addAll(mArg.getAssuredVars());

			// Every non-constant term of the atom counts as assured. The context term is not in
			// mTerms, so it is never added here.
			for (QueryTerm aVar : mTerms) {
				if (!aVar.isConstant()) {
					aAssured.add(aVar.getName());
				}
			}

			return new HybridReasoningPlanNode(mArg, ImmutableList.copyOf(mTerms), mContextVar, mActiveGraph, mAtomType, mType, mCost, mCardinality, aSubjs, aPreds, aObjs, aCtxVars.build(), aAssured.build(), aAllVars.build());
		}
	}

	/**
	 * Seeds a builder with this node's dataset, context and atom type so that a node built from it
	 * keeps those values.
	 */
	@Override
	protected HybridReasoningNodeBuilder createBuilder() {
		return new HybridReasoningNodeBuilder().activeGraph(mScopedDataset).context(mContextVar).term(mAtomType);
	}

	@Override
	public String toString() {
		// Renders the reasoning type followed by the terms joined with ", ".
		return getReasoningOpType() + "(" + Joiner.on(", ").join(getTerms()) + ")";
	}

	public TermType getAtom() {
		return mAtomType;
	}

	protected boolean canEquals(final Object theObj) {
		return theObj instanceof HybridReasoningPlanNode;
	}

	@Override
	public PlanNode copy() {
		return new HybridReasoningPlanNode(this);
	}

	@Override
	public int hashCode() {
		// A null atom type falls back to the superclass hash alone. This matches equals, which
		// treats two null atom types as equal.
		return mAtomType != null ? mAtomType.hashCode() + super.hashCode() : super.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		// Because classes are compared exactly, an instance of any other class is never equal to
		// this node.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		HybridReasoningPlanNode that = (HybridReasoningPlanNode) o;

		return mAtomType != null ? mAtomType.equals(that.mAtomType) : that.mAtomType == null;

	}
}
