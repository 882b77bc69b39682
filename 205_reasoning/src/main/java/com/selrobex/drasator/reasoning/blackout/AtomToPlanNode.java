/*
 * Converts one body atom of a rewritten clause into a plan node, as a helper to QueryToPlanNode,
 * which supplies variables, the rdf:type term, the context variable and the scoped active graph.
 * transform dispatches on the atom's term type. Class and property assertions become plain triple
 * scans, while type, direct-type, fact and TBox atoms become hybrid reasoning nodes. View atoms go
 * to ViewAtomToPlanNode, and SWRL built-ins and literal inequality become filters or binds over a
 * singleton. Built-in expressions are built recursively, trying the fixed built-in mapping first
 * and the function registry second.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.SWRLBuiltIn;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.blackout.ViewAtom;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.function.Function;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.functions.FunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.rdfterm.UUIDFunction;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>Convert a single {@link Term} to a {@link PlanNode}</p>
 */
final class AtomToPlanNode {

	/**
	 * The base query
	 */
	final Clause mQuery;

	/**
	 * Convert from Blackout to a simple algebra
	 */
	final QueryToPlanNode mQueryToPlanNode;

	/**
	 * Built from this instance in the constructor; it handles VIEW atoms.
	 */
	private final ViewAtomToPlanNode mViewAtomToNode;

	/**
	 * Create a new and configure a new {@link AtomToPlanNode}
	 * @param theQueryToPlanNode
	 * @param theQuery the query, to use for configuration
	 *
	 */
	public AtomToPlanNode(final QueryToPlanNode theQueryToPlanNode, Clause theQuery) {
		mQueryToPlanNode = theQueryToPlanNode;
		mQuery = theQuery;
		mViewAtomToNode = new ViewAtomToPlanNode(this);
	}

	/**
	 * Picks the conversion by term type. A null result from any branch becomes an empty node, and
	 * an unlisted type throws DrasatorException.
	 */
	PlanNode transform(final Term theBodyAtom) throws DrasatorException {
		PlanNode result;
		switch (theBodyAtom.getType()) {
			case CLASS_ASSERTION:
				result = transformClassAssertion(theBodyAtom);
				break;
			case PROPERTY_ASSERTION:
			case OBJECT_PROPERTY_ASSERTION:
			case DATA_PROPERTY_ASSERTION:
			case ANNOTATION_PROPERTY_ASSERTION:
				result = transformPropertyAssertion(theBodyAtom);
				break;
			case CLASS_TYPE_ASSERTION:
			case PROPERTY_TYPE_ASSERTION:
			case OBJECT_PROPERTY_TYPE_ASSERTION:
			case DATA_PROPERTY_TYPE_ASSERTION:
			case TYPE_ASSERTION:
				result = transformTypeAssertion(theBodyAtom);
				break;
			case DIRECT_TYPE_ASSERTION:
				result = transformDirectTypeAssertion(theBodyAtom);
				break;
			case FACT_PROPERTY_ASSERTION:
			case FACT_OBJECT_PROPERTY_ASSERTION:
			case FACT_DATA_PROPERTY_ASSERTION:
			case FACT_ANNOTATION_PROPERTY_ASSERTION:
				result = transformFactAssertion(theBodyAtom);
				break;
			case CLASS_TO_CLASS_ASSERTION:
			case PROPERTY_TO_PROPERTY_ASSERTION:
			case OBJECT_PROPERTY_TO_OBJECT_PROPERTY_ASSERTION:
			case DATA_PROPERTY_TO_DATA_PROPERTY_ASSERTION:
			case PROPERTY_TO_CLASS_OR_DATATYPE_ASSERTION:
			case OBJECT_PROPERTY_TO_CLASS_ASSERTION:
			case DATA_PROPERTY_TO_CLASS_ASSERTION:
			case DATA_PROPERTY_TO_DATATYPE_ASSERTION:
			case PROPERTY_CHARACTERISTIC_ASSERTION:
			case OBJECT_PROPERTY_CHARACTERISTIC_ASSERTION:
			case DATA_PROPERTY_CHARACTERISTIC_ASSERTION:
			case ANNOTATION_PROPERTY_TYPE_ASSERTION:
				result = transformTBoxAssertion(theBodyAtom);
				break;
			case SWRL_BUILTIN:
				result = transformSWRLBuiltInAtom((SWRLBuiltIn) theBodyAtom);
				break;
			case VIEW:
				result = mViewAtomToNode.transformView((ViewAtom) theBodyAtom);
				break;
			case INEQUALITY_LITERALS_PROPERTY_ASSERTION:
				result = transformInequalityLiterals(theBodyAtom);
				break;
			default:
				throw new DrasatorException("Unknown body atom type: " + theBodyAtom.getType());
		}

		return result == null ? PlanNodes.empty() : result;
	}

	/**
	 * Argument 0 is the instance, and the atom itself stands for the class in the object position.
	 */
	private PlanNode transformClassAssertion(Term theBodyAtom) throws DrasatorException {
		// (?var, rdf:type, class)
		QueryTerm aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
		QueryTerm aPred = mQueryToPlanNode.type();
		QueryTerm aObj = mQueryToPlanNode.variable(theBodyAtom);

		// A plain scan over the query's context variable, limited to the active graph's scope; no
		// reasoning node is added here.
		return RewritingToPlanNodeUtils.createScan(aSubj, aPred, aObj, mQueryToPlanNode.mContextVar, mQueryToPlanNode.getScopedActiveGraph().getScope());
	}

	private PlanNode transformPropertyAssertion(Term theBodyAtom) throws DrasatorException {
		// (?subj, ?pred, ?obj)
		QueryTerm aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
		// The atom itself names the property, while arguments 0 and 1 give the subject and object.
		QueryTerm aPred = mQueryToPlanNode.variable(theBodyAtom);
		QueryTerm aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));

		return RewritingToPlanNodeUtils.createScan(aSubj, aPred, aObj, mQueryToPlanNode.mContextVar, mQueryToPlanNode.getScopedActiveGraph().getScope());
	}

	private PlanNode transformTypeAssertion(Term theBodyAtom) throws DrasatorException {
		// (?var, rdf:type, ?type)
		QueryTerm aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
		QueryTerm aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));

		// Unlike the scans, this passes the whole scoped active graph and the atom's own type to
		// the hybrid node, not just the scope.
		return HybridReasoningPlanNode.type(aSubj, aObj, mQueryToPlanNode.mContextVar, mQueryToPlanNode.getScopedActiveGraph(), theBodyAtom.getType());
	}

	private PlanNode transformDirectTypeAssertion(Term theBodyAtom) throws DrasatorException {
		// (?var, rdf:type, ?type)
		QueryTerm aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
		QueryTerm aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));

		// Uses the same argument layout as transformTypeAssertion but builds the node with
		// directType.
		return HybridReasoningPlanNode.directType(aSubj, aObj, mQueryToPlanNode.mContextVar, mQueryToPlanNode.getScopedActiveGraph(), theBodyAtom.getType());
	}

	private PlanNode transformFactAssertion(Term theBodyAtom) throws DrasatorException {
		// (?subj, ?property, ?obj)
		QueryTerm aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
		QueryTerm aPred = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));
		QueryTerm aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(2));

		// Here argument 1 is the property.
		return HybridReasoningPlanNode.property(aSubj, aPred, aObj, mQueryToPlanNode.mContextVar, mQueryToPlanNode.getScopedActiveGraph(), theBodyAtom.getType());
	}

	/**
	 * Schema-level atoms such as class-to-class or property-characteristic triples, with all three
	 * positions taken from arguments 0 to 2.
	 */
	private PlanNode transformTBoxAssertion(Term theBodyAtom) throws DrasatorException {
		// (C, ?pred, D)
		QueryTerm aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
		QueryTerm aPred = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));
		QueryTerm aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(2));

		return HybridReasoningPlanNode.tbox(aSubj, aPred, aObj, mQueryToPlanNode.mContextVar, mQueryToPlanNode.getScopedActiveGraph(), theBodyAtom.getType());
	}

	@SuppressWarnings("unchecked")
	/**
	 * Two values of a functional data property that differ (DataFunctional's clause of inconsistency): a test, as a
	 * non-binding built-in is, that the values or their datatypes differ (the SPARQL form of BlackoutReasoningUtils).
	 */
	private PlanNode transformInequalityLiterals(Term theBodyAtom) throws DrasatorException {
		// The filter passes when the values differ or their datatypes differ. Only a pair with
		// equal values and equal datatypes fails both ne tests and is dropped.
		final QueryTerm aValue1 = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
		final QueryTerm aValue2 = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));
		// Filtering PlanNodes.singleton() makes the test a node of its own, with no triple pattern
		// to scan.
		return ScopeCollapse.collapse(PlanNodes.filter(Expressions.or(Expressions.ne(aValue1, aValue2), Expressions.ne(Expressions.datatype(aValue1), Expressions.datatype(aValue2))),
		                                               PlanNodes.singleton()));
	}

	private PlanNode transformSWRLBuiltInAtom(SWRLBuiltIn theBodyAtom) throws DrasatorException {
		List<Term> terms = theBodyAtom.getArguments();

		// A non-binding built-in is a pure test, so all of its arguments feed one expression used
		// as a filter.
		if (!theBodyAtom.isBind()) {
			return ScopeCollapse.collapse(PlanNodes.filter(getSWRLBuiltInValueProvider(terms, theBodyAtom.getFunction()),
			                                               PlanNodes.singleton()));
		}
		else {
			// For a binding built-in, argument 0 receives the result and the remaining arguments
			// are the function's inputs.
			QueryTerm output = mQueryToPlanNode.variable(terms.get(0));
			List<Term> rest = terms.subList(1, terms.size());

			QueryTerm aResultVar = null;
			boolean needsEqualityFilter = false;
			// For example, if the output is the constant 5, a fresh variable is bound to the
			// computed value and the later filter keeps the row only if that value equals 5.
			if (output.isConstant()) {
				// use of a bind with a result variable is bound, we need to potentially search for all values
				// to bind the free output variable to and then filter based on the bound variable
				needsEqualityFilter = true;
				aResultVar = output;
				output = mQueryToPlanNode.newVariable();
			}

			Expression theValueProvider;
			// NEW_INDIVIDUAL does not use the input arguments and binds the value of a
			// UUIDFunction instead.
			if (theBodyAtom.getFunction() == Functions.NEW_INDIVIDUAL) {
				theValueProvider = new UUIDFunction();
			}
			else {
				theValueProvider = getSWRLBuiltInValueProvider(rest, theBodyAtom.getFunction());
			}

			// A bind over a singleton yields the computed value under the output variable's name.
			PlanNode aResult = PlanNodes.bind()
			                            .arg(PlanNodes.singleton())
			                            .bindTo(output.getName(), theValueProvider)
			                            .build();

			if (needsEqualityFilter) {
				aResult = ScopeCollapse
						.collapse(PlanNodes.filter(Expressions.eq(Expressions.constant(aResultVar.getValue().value()),
				                                                  Expressions.variable(output.getName())), aResult));
			}

			return aResult;
		}
	}

	private Expression getSWRLBuiltInValueProvider(List<Term> args, Function theFunction) throws DrasatorException {
		List<Expression> vps = Lists.newArrayList();
		// Nested built-in arguments become nested expressions through recursion; other terms
		// become constants or variable references.
		for (Term arg : args) {
			if (arg.getType() == TermType.SWRL_BUILTIN) {
				vps.add(getSWRLBuiltInValueProvider(arg.getArguments(), ((SWRLBuiltIn) arg).getFunction()));
			}
			else {
				QueryTerm var = mQueryToPlanNode.variable(arg);
				Expression argVP = var.isConstant() ? Expressions.constant(var.getValue().value()) : Expressions.variable(var.getName());
				vps.add(argVP);
			}
		}

		Expression aResult = null;
		if (theFunction instanceof Functions) {
			aResult = RewritingToPlanNodeUtils.getSWRLBuiltin((Functions) theFunction, vps);
		}

		// Also null when getSWRLBuiltin has no mapping for a Functions value, so the registry
		// lookup by name is the fallback; a name unknown there throws DrasatorException.
		if (aResult == null) {
			FunctionDefinition aDrasatorFunc = FunctionRegistry.Instance.get(theFunction.getName());
			if (aDrasatorFunc == null) {
				throw new DrasatorException("Unsupported SWRL built-in: " + theFunction.getName());
			}

			// The supplier lets a registry function create fresh plan variables through the shared
			// planning state.
			aResult = FunctionRegistry.Instance.get(theFunction.getName(), vps, () -> mQueryToPlanNode.mState.getPlanVarInfoBuilder().getNewVariable());
		}

		return aResult;
	}
}
