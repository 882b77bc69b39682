/*
 * Translates each body atom of a query clause into a query plan node, choosing the translation
 * from the atom's term type. Plain class and property assertions become scans over subject,
 * predicate and object variables. Type, direct-type, fact and TBox atoms become hybrid reasoning
 * nodes that use the second part of the owning QueryToPlanNode's contexts. SWRL built-ins become
 * filters or bind nodes, and view atoms are passed to a ViewAtomToPlanNode built around this
 * instance. Variables for terms come from the shared QueryToPlanNode.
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
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.FunctionProvider;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.rdfterm.UUIDFunction;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;

/**
 * <p>Convert a Query's Body atoms to a PlanNode</p>
 */
final class AtomToPlanNode {

	final Clause mQuery;

	final QueryToPlanNode mQueryToPlanNode;

	private final ViewAtomToPlanNode mViewAtomToNode;

	public AtomToPlanNode(QueryToPlanNode theQueryToPlanNode, Clause theQuery) {
		mQueryToPlanNode = theQueryToPlanNode;
		mQuery = theQuery;
		// Built last so that the view translator receives this instance after mQuery and
		// mQueryToPlanNode are already set.
		mViewAtomToNode = new ViewAtomToPlanNode(this);
	}

	PlanNode transform(Term theBodyAtom) throws DrasatorException {
		PlanNode result;

		switch (theBodyAtom.getType()) {
			case CLASS_ASSERTION:
				result = transformClassAssertion(theBodyAtom);
				break;
			case PROPERTY_ASSERTION:
				result = transformPropertyAssertion(theBodyAtom);
				break;
			case CLASS_TYPE_ASSERTION:
			case PROPERTY_TYPE_ASSERTION:
			case TYPE_ASSERTION:
				result = transformTypeAssertion(theBodyAtom);
				break;
			case DIRECT_TYPE_ASSERTION:
				result = transformDirectTypeAssertion(theBodyAtom);
				break;
			case FACT_PROPERTY_ASSERTION:
				result = transformFactAssertion(theBodyAtom);
				break;
			case CLASS_TO_CLASS_ASSERTION:
			case PROPERTY_TO_PROPERTY_ASSERTION:
			case PROPERTY_TO_CLASS_OR_DATATYPE_ASSERTION:
			case PROPERTY_CHARACTERISTIC_ASSERTION:
				result = transformTBoxAssertion(theBodyAtom);
				break;
			case SWRL_BUILTIN:
				result = transformSWRLBuiltInAtom((SWRLBuiltIn)theBodyAtom);
				break;
			case VIEW:
				result = mViewAtomToNode.transformView((ViewAtom) theBodyAtom);
				break;
			default:
				// Any term type not handled above fails the whole translation rather than being
				// skipped.
				throw new DrasatorException("Unknown body atom type: " + theBodyAtom.getType());
		}

		// A null from a translator becomes an empty plan node, so callers never receive null.
		return result == null ? PlanNodes.empty() : result;
	}

	private PlanNode transformClassAssertion(Term theBodyAtom) throws DrasatorException {

		// For a class assertion, argument 0 is the subject, the predicate comes from
		// QueryToPlanNode.type(), and the atom itself supplies the object.
		Variable aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
		Variable aPred = mQueryToPlanNode.type();
		Variable aObj = mQueryToPlanNode.variable(theBodyAtom);

		return RewritingToPlanNodeUtils.createScan(aSubj, aPred, aObj, mQueryToPlanNode.mContexts);
	}

	private PlanNode transformPropertyAssertion(Term theBodyAtom) throws DrasatorException {

		Variable aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
		// For a property assertion the atom itself supplies the predicate, while arguments 0 and 1
		// give the subject and object.
		Variable aPred = mQueryToPlanNode.variable(theBodyAtom);
		Variable aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));

		return RewritingToPlanNodeUtils.createScan(aSubj, aPred, aObj, mQueryToPlanNode.mContexts);
	}

	private PlanNode transformTypeAssertion(Term theBodyAtom) throws DrasatorException {
		Variable aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
		Variable aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));

		// Argument 0 goes into the first set and argument 1 into the second; linked hash sets keep
		// that order.
		return HybridReasoningPlanNode.type(Sets.newLinkedHashSet(Collections.singleton(aSubj)),
		                                    Sets.newLinkedHashSet(Lists.newArrayList(aObj)),
		                                    mQueryToPlanNode.mContexts.second,
		                                    theBodyAtom);
	}

	private PlanNode transformDirectTypeAssertion(Term theBodyAtom) throws DrasatorException {
		Variable aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
		Variable aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));

		return HybridReasoningPlanNode.directType(Sets.newLinkedHashSet(Collections.singleton(aSubj)),
		                                          Sets.newLinkedHashSet(Lists.newArrayList(aObj)),
		                                          mQueryToPlanNode.mContexts.second,
		                                          theBodyAtom);
	}

	private PlanNode transformFactAssertion(Term theBodyAtom) throws DrasatorException {
		Variable aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
		Variable aPred = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));
		Variable aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(2));

		// Subject (argument 0) and object (argument 2) form the first set and the predicate
		// (argument 1) the second, the reverse of the TBox grouping below.
		return HybridReasoningPlanNode.property(Sets.newLinkedHashSet(Lists.newArrayList(aSubj, aObj)),
		                                        Sets.newLinkedHashSet(Lists.newArrayList(aPred)),
		                                        mQueryToPlanNode.mContexts.second,
		                                        theBodyAtom);
	}

	private PlanNode transformTBoxAssertion(Term theBodyAtom) throws DrasatorException {
		Variable aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
		Variable aPred = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));
		Variable aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(2));

		// Here the middle argument comes first and arguments 0 and 2 form the second set.
		return HybridReasoningPlanNode.tbox(Sets.newLinkedHashSet(Lists.newArrayList(aPred)),
		                                    Sets.newLinkedHashSet(Lists.newArrayList(aSubj, aObj)),
		                                    mQueryToPlanNode.mContexts.second,
		                                    theBodyAtom);
	}

	private PlanNode transformSWRLBuiltInAtom(SWRLBuiltIn theBodyAtom) throws DrasatorException {

	    List<Term> terms = theBodyAtom.getArguments();

	    // A non-bind built-in only tests values, so it becomes a filter over
	    // PlanNodes.singleton(), and the result is passed through ScopeCollapse.collapse.
	    if (!theBodyAtom.isBind()) {

	        return ScopeCollapse.collapse(PlanNodes.filter(getSWRLBuiltInValueProvider(terms, theBodyAtom.getFunction()),
	                PlanNodes.singleton()));
	    }


		// For a bind built-in, argument 0 receives the computed value and the remaining arguments
		// are the function inputs.
		Variable output = mQueryToPlanNode.variable(terms.get(0));
		List<Term> rest = terms.subList(1, terms.size());

		Variable aResultVar = null;
		boolean needsEqualityFilter = false;

		// If is bind we need to create the bind plan.  This means that the first parameter is the resulting value
		// for the computation.  We need to then make sure that other conditions of the query use this value
		// appropriately.
		if (output.hasValue()) {
			// If the output is already bound, for example to the constant 5, the value is bound to
			// a fresh variable ?v and a filter 5 = ?v is added, so only matching results survive.
			needsEqualityFilter = true;
			aResultVar = output;
			output = mQueryToPlanNode.newVariable();
		}

		ValueProvider theValueProvider;
		// A new-individual built-in ignores the remaining arguments and binds a value produced by
		// UUIDFunction.
		if (Functions.NEW_INDIVIDUAL.equals(theBodyAtom.getFunction())) {
			theValueProvider = new FunctionProvider(new UUIDFunction());
		}
		else {
			theValueProvider = getSWRLBuiltInValueProvider(rest, theBodyAtom.getFunction());
		}

		// The bind runs over PlanNodes.singleton() and stores the provider's value under the
		// output variable's name.
		PlanNode aResult = PlanNodes.bind().arg(PlanNodes.singleton())
			.bindTo(output.getName(), theValueProvider)
			.build();


		if (needsEqualityFilter) {
			aResult = ScopeCollapse.collapse(PlanNodes.filter(ValueProviders.eq(ValueProviders.constant(aResultVar.getValue()), ValueProviders.variable(output)),
															   aResult));
		}

		return aResult;
	}

	private ValueProvider getSWRLBuiltInValueProvider(List<Term> args, Function theFunction) throws DrasatorException {

		ValueProvider aResult = null;

		List<ValueProvider> vps = Lists.newArrayList();
		for (Term arg : args) {

            if (arg.getType() == TermType.SWRL_BUILTIN) {
                // A nested built-in argument is converted recursively into its own value provider.
                vps.add(getSWRLBuiltInValueProvider(arg.getArguments(), ((SWRLBuiltIn)arg).getFunction()));
                continue;
            }

		    Variable var = mQueryToPlanNode.variable(arg);

			// Bound variables become constants; unbound ones are read by name at evaluation time.
			ValueProvider argVP = var.hasValue() ? ValueProviders.constant(var.getValue()) : ValueProviders.variable(var.getName());

			vps.add(argVP);
		}

		// Mapping through RewritingToPlanNodeUtils is tried first. If the function is not a
		// Functions value, or that mapping returns null, the function is looked up by name in
		// FunctionRegistry.
		if (theFunction instanceof Functions) {
			aResult = RewritingToPlanNodeUtils.getSWRLBuiltin((Functions) theFunction, vps);
		}

		if (aResult == null) {
			com.selrobex.drasator.plan.filter.functions.Function aDrasatorFunc = FunctionRegistry.Instance.get(theFunction.getName());

			if (aDrasatorFunc == null) {
				// A name unknown to the registry stops the translation with an exception naming
				// the built-in.
				throw new DrasatorException("Unsupported SWRL built-in: "+theFunction.getName());
			}

			aResult = new FunctionProvider(aDrasatorFunc, vps);
		}

		return aResult;
	}
}
