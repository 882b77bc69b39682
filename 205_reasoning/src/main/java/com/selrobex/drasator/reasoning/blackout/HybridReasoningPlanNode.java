/*
 * A query-plan step that answers one atom with the Blackout reasoner. It comes in five variants:
 * type, direct type, property, TBox and top. Static factories build nodes through the nested
 * builder over a PlanNodes.singleton() argument, and the builder decides which variables fill the
 * subject, predicate and object positions and which outputs count as assured. At run time,
 * translate requires a BlackoutConnection and maps the variant to its operator, picking input and
 * output variables by position. The atom is part of equality, hashing and copying along with the
 * inherited state.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Term;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.AbstractReasoningNodeBuilder;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * <p>Plan node for a hybrid reasoning operator.</p>
 * 
 */
final class HybridReasoningPlanNode extends AbstractReasoningPlanNode {
	/**
	 * The atom being matched
	 */
	protected final Term mAtom;

	/**
	 * Called from the builder. Cost, cardinality and all the variable sets go to the superclass
	 * unchanged.
	 */
	HybridReasoningPlanNode(PlanNode theArg,
							LinkedHashSet<Variable> theInputs,
							LinkedHashSet<Variable> theOutputs,
							List<Long> theContexts,
							Term theAtom,
							final ReasoningOperatorType theType,
							double theCost,
							double theCardinality,
							ImmutableSet<Integer> theSubjVars,
							ImmutableSet<Integer> thePredVars,
							ImmutableSet<Integer> theObjVars,
							ImmutableSet<Integer> theContextVars,
							ImmutableSet<Integer> theAssuredVars,
							ImmutableSet<Integer> theAllVars) {
		super(theArg, theInputs, theOutputs, theContexts, theType, theCost, theCardinality, theSubjVars, thePredVars,
			  theObjVars, theContextVars, theAssuredVars, theAllVars);
		mAtom = theAtom;
	}

	/**
	 * Used by copy(); the new node shares the same Term instance.
	 */
	protected HybridReasoningPlanNode(final HybridReasoningPlanNode theNode) {
		super(theNode);

		mAtom = theNode.mAtom;
	}

	public ReasoningOperator translate(final ExecutionContext theConn, final Operator theNode) throws TranslateException {
        // orNull turns an absent reasoner connection into null, so it can be reported as a
        // TranslateException.
        ReasonerConnection aRConn = theConn.getConnection().as(ReasonerConnection.class).orNull();

        if (aRConn == null) {
            throw new TranslateException("No connection to a reasoner was provided.  Reasoning is most likely disabled.");
        }

        // The operators below are built from BlackoutConnection methods, so any other reasoner
        // connection is refused.
        if (!(aRConn instanceof BlackoutConnection)) {
            throw new TranslateException("Cannot use a Blackout operator with a non-blackout reasoner");
        }

        BlackoutConnection aConn = (BlackoutConnection)aRConn;

		switch (getReasoningOpType()) {
			case TOP: {
				try {
					// TOP uses only the connection's non-individuals and the first output
					// variable, so it needs at least one output or next() throws
					// NoSuchElementException.
					return new TopOp(aConn.getNonIndividuals(),
									 theConn,
									 getOutputs().iterator().next(),
									 getContexts(),
									 theNode);
				}
				catch (ReasoningException e) {
					// A ReasoningException raised while fetching non-individuals is rethrown
					// wrapped in a TranslateException.
					throw new TranslateException(e);
				}
			}
			case TBox: {
				Iterator<Variable> aIter = getInputs().iterator();
				if (!aIter.hasNext()) {
					throw new TranslateException("No inputs for tbox operator");
				}
				// For TBox, the first input is the predicate, the first output is the subject and
				// an optional second output is the object.
				final Variable p = aIter.next();

				aIter = getOutputs().iterator();
				if (!aIter.hasNext()) {
					throw new TranslateException("No outputs for tbox operator");
				}
				final Variable s = aIter.next();

				final Variable o;

				if (aIter.hasNext()) {
					o = aIter.next();
				}
				else {
					// With a single output, subject and object are the same variable: outputs [?x]
					// give s = o = ?x.
					o = s;
				}

				// This is the only case that passes no context list to its operator.
				return new TBoxOp(aConn.getKB(),
								  theConn,
								  getAtom(),
								  Collections.singleton(s),
								  p,
								  Collections.singleton(o),
								  theNode);
			}

			case Hybrid_Property: {
				Iterator<Variable> aIter = getInputs().iterator();
				if (!aIter.hasNext()) {
					throw new TranslateException("No inputs for property operator");
				}
				// For a property node, the inputs supply subject and object, and the first output
				// fills the middle argument of PropertyOp.
				final Variable s = aIter.next();

				final Variable o;

				if (aIter.hasNext()) {
					o = aIter.next();
				}
				else {
					// With one input, subject and object are the same variable.
					o = s;
				}

				return new PropertyOp(aConn.getKB(),
									  theConn,
									  s,
									  getOutputs().iterator().next(),
									  o,
									  getContexts(),
									  theNode,
									  mAtom.getType());
			}
			// Type and direct type differ only in the leading flag passed to TypeOp. Both read the
			// first input and the first output, so each must have at least one.
			case Hybrid_Type: {
				return new TypeOp(false,
								  aConn.getKB(),
								  theConn,
								  getInputs().iterator().next(),
								  getOutputs().iterator().next(),
								  getContexts(),
								  theNode,
								  mAtom.getType());
			}
			case Hybrid_Type_Direct: {
				return new TypeOp(true,
								  aConn.getKB(),
								  theConn,
								  getInputs().iterator().next(),
								  getOutputs().iterator().next(),
								  getContexts(),
								  theNode,
								  mAtom.getType());
			}
		}

		// Reached by any operator type that has no case above.
		throw new TranslateException("Unsupported reasoning operator sub-type: " + getReasoningOpType());
	}

	/**
	 * Each factory builds its node over PlanNodes.singleton(). The cast is needed because the
	 * builder's createNode produces this class.
	 */
	public static HybridReasoningPlanNode type(LinkedHashSet<Variable> theInputs,
											   LinkedHashSet<Variable> theOutputs,
											   List<Long> theContexts,
											   Term theAtom) {
		return (HybridReasoningPlanNode)new HybridReasoningNodeBuilder()
			.term(theAtom)
			.arg(PlanNodes.singleton())
			.inputs(theInputs)
			.outputs(theOutputs)
			.contexts(theContexts)
			.type(ReasoningOperatorType.Hybrid_Type)
			.build();
	}

	public static HybridReasoningPlanNode directType(LinkedHashSet<Variable> theInputs,
													 LinkedHashSet<Variable> theOutputs,
													 List<Long> theContexts,
													 Term theAtom) {
		return (HybridReasoningPlanNode)new HybridReasoningNodeBuilder()
			.term(theAtom)
			.arg(PlanNodes.singleton())
			.inputs(theInputs)
			.outputs(theOutputs)
			.contexts(theContexts)
			.type(ReasoningOperatorType.Hybrid_Type_Direct)
			.build();
	}

	public static HybridReasoningPlanNode property(LinkedHashSet<Variable> theInputs,
												   LinkedHashSet<Variable> theOutputs,
												   List<Long> theContexts,
												   Term theAtom) {
		return (HybridReasoningPlanNode)new HybridReasoningNodeBuilder()
			.term(theAtom)
			.arg(PlanNodes.singleton())
			.inputs(theInputs)
			.outputs(theOutputs)
			.contexts(theContexts)
			.type(ReasoningOperatorType.Hybrid_Property)
			.build();
	}

	public static HybridReasoningPlanNode tbox(LinkedHashSet<Variable> theInputs,
											   LinkedHashSet<Variable> theOutputs,
											   List<Long> theContexts,
											   Term theAtom) {
		return (HybridReasoningPlanNode)new HybridReasoningNodeBuilder()
			.term(theAtom)
			.arg(PlanNodes.singleton())
			.inputs(theInputs)
			.outputs(theOutputs)
			.contexts(theContexts)
			.type(ReasoningOperatorType.TBox)
			.build();
	}

	/**
	 * A top node sets no atom, so mAtom stays null. The TOP branches of translate and toString
	 * never read it.
	 */
	public static HybridReasoningPlanNode top(LinkedHashSet<Variable> theOutputs,
											  List<Long> theContexts) {
		return (HybridReasoningPlanNode)new HybridReasoningNodeBuilder()
			.arg(PlanNodes.singleton())
			.inputs(Sets.newLinkedHashSet())
			.outputs(theOutputs)
			.contexts(theContexts)
			.type(ReasoningOperatorType.TOP)
			.build();

	}

	/**
	 * Adds the atom to the shared builder fields and works out the variable sets the node reports.
	 */
	static class HybridReasoningNodeBuilder extends AbstractReasoningNodeBuilder {

		protected Term mAtom;

		public HybridReasoningNodeBuilder term(Term theAtom) {
			mAtom = theAtom;
			return this;
		}

		@Override
		protected HybridReasoningPlanNode createNode() {
			ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();

			// Starts from the argument node's sets, so the new node also reports its argument's
			// variables.
			aSubjVars.addAll(mArg.getSubjectVars());
			aPredVars.addAll(mArg.getPredicateVars());
			aObjVars.addAll(mArg.getObjectVars());
			aCtxVars.addAll(mArg.getContextVars());
			aAllVars.addAll(mArg.getAllVars());

			List<Variable> ins = Lists.newArrayList(mInput);
			List<Variable> outs = Lists.newArrayList(mOutput);

			// Only variables without a value are recorded. Type: input to subject, output to
			// object. Property: first input to subject, second input to object, output to
			// predicate. TBox: first output to subject, second output to object, input to
			// predicate.
			if (!ins.isEmpty() && !outs.isEmpty()) {
				if (mType == ReasoningOperatorType.Hybrid_Type || mType == ReasoningOperatorType.Hybrid_Type_Direct) {
					if (!ins.get(0).hasValue()) {
						aSubjVars.add(ins.get(0).getName());
					}
					if (!outs.get(0).hasValue()) {
						aObjVars.add(outs.get(0).getName());
					}
				}
				else if (mType == ReasoningOperatorType.Hybrid_Property) {
					if (!ins.get(0).hasValue()) {
						aSubjVars.add(ins.get(0).getName());
					}
					if (ins.size() > 1 && !ins.get(1).hasValue()) {
						aObjVars.add(ins.get(1).getName());
					}
					if (!outs.get(0).hasValue()) {
						aPredVars.add(outs.get(0).getName());
					}
				}
				else if (mType == ReasoningOperatorType.TBox) {
					if (!outs.get(0).hasValue()) {
						aSubjVars.add(outs.get(0).getName());
					}
					if (outs.size() > 1 && !outs.get(1).hasValue()) {
						aObjVars.add(outs.get(1).getName());
					}
					if (!ins.get(0).hasValue()) {
						aPredVars.add(ins.get(0).getName());
					}
				}
			}
			else if (!outs.isEmpty()) {
				// With no inputs, only TOP records a variable, putting its first output in the
				// object position.
				if (mType == ReasoningOperatorType.TOP) {
					if (!outs.get(0).hasValue()) {
						aObjVars.add(outs.get(0).getName());
					}
				}
			}

			ImmutableSet<Integer> aSubjs = aSubjVars.build();
			ImmutableSet<Integer> aPreds = aPredVars.build();
			ImmutableSet<Integer> aObjs = aObjVars.build();

			// All vars is the argument's all vars plus each position variable added above.
			aAllVars.addAll(aSubjs);
			aAllVars.addAll(aPreds);
			aAllVars.addAll(aObjs);

			ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();
			aAssured.addAll(mArg.getAssuredVars());

			// Every unbound output is assured, on top of the argument's assured vars. A property
			// node with unbound ?s, ?o in and ?p out gets subjects {s}, objects {o}, predicates
			// {p}, and p is assured.
			for (Variable aVar : mOutput) {
				if (!aVar.hasValue()) {
					aAssured.add(aVar.getName());
				}
			}

			return new HybridReasoningPlanNode(mArg, mInput, mOutput, mContexts, mAtom, mType,
								   mCost, mCardinality, aSubjs, aPreds, aObjs, aCtxVars.build(),
								   aAssured.build(), aAllVars.build());
		}
	}

	@Override
	protected HybridReasoningNodeBuilder createBuilder() {
		// Carries this node's atom into the new builder.
		return new HybridReasoningNodeBuilder().term(mAtom);
	}

	@Override
	public String toString() {
		// TOP prints only its outputs, as TOP(?x). Every other type prints TYPE(atom(ins ->
		// outs)).
		if (getReasoningOpType() == ReasoningOperatorType.TOP) {
			return getReasoningOpType() + "(" + Joiner.on(", ").join(getOutputs()) + ")";
		}
		return getReasoningOpType() + "(" + mAtom + "(" + Joiner.on(", ").join(getInputs()) + " -> " + Joiner.on(", ").join(getOutputs()) + "))";
	}

	public Term getAtom() {
		return mAtom;
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean canEquals(Object theObj) {
		// Any HybridReasoningPlanNode passes this check, but equals below also demands the exact
		// same class.
		return theObj instanceof HybridReasoningPlanNode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNode copy() {
		return new HybridReasoningPlanNode(this);
	}

	@Override
	public int hashCode() {
		// A null atom falls back to the inherited hash, matching equals, which treats two null
		// atoms as equal.
		return mAtom != null ? mAtom.hashCode() + super.hashCode() : super.hashCode();
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// An exact class match is required, so a subclass instance never equals an instance of
		// this class.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		HybridReasoningPlanNode that = (HybridReasoningPlanNode) o;

		return mAtom != null ? mAtom.equals(that.mAtom) : that.mAtom == null;

	}
}
