package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Clausification of filter and bind atoms into SWRL built-in terms. The terms of the atoms visited are collected
 * in {@link #mTerms}; the variables and entities they use map to clause terms through the map given at construction,
 * which the visitor extends.
 * </p>
 */
class FilterClausificationVisitor extends BaseTermVisitorVoid {

	/**
	 * The terms of the atoms visited since the last reset, in visit order, each once.
	 */
	protected Set<Term> mTerms = Sets.newLinkedHashSet();

	/**
	 * Maps the variables and entities of the atoms to their clause terms; shared with the caller.
	 */
	private final Map<Object, Term> mVarsMap;

	/**
	 * The index of the next new clause variable.
	 */
	private int mNextVariableIndex;

	@SuppressWarnings("unchecked")
	FilterClausificationVisitor(final Map<?, Term> theVarsMap) {
		mVarsMap = (Map<Object, Term>) theVarsMap;

		// new variables come after those the map already holds
		int aMax = -1;
		for (Term aTerm : mVarsMap.values()) {
			for (Variable aVar : aTerm.getVariables()) {
				aMax = Math.max(aMax, aVar.getIndex());
			}
		}
		mNextVariableIndex = aMax + 1;
	}

	/**
	 * Forget the terms collected. The mapping of variables stays, so that the atoms clausified next use the same
	 * clause variables for the same query variables.
	 */
	public void reset() {
		mTerms = Sets.newLinkedHashSet();
	}

	/**
	 * Clausify a filter.
	 *
	 * @param theFilter the filter
	 * @return the SWRL built-in terms of the filter
	 */
	public Set<Term> clausify(final FilterAtom theFilter) {
		reset();
		theFilter.accept(this);
		return mTerms;
	}

	/**
	 * Atoms without a method of their own can't be clausified.
	 */
	@Override
	protected void defaultVisit(final com.clarkparsia.pellet.api.term.Term theTerm) {
		throwException(theTerm);
	}

	@Override
	public void visit(final FilterAtom theFilter) {
		addTerm(createSWRLBuiltIn(theFilter.getValue(), null));
	}

	@Override
	public void visit(final BindAtom theBind) {
		addTerm(createSWRLBuiltIn(theBind.getValue(), theBind.getVar()));
	}

	/**
	 * A function call becomes the built-in of the function over its arguments; any other expression becomes
	 * EQUAL(expression). A bind variable comes first among the arguments.
	 */
	private Term createSWRLBuiltIn(final Expression theExpression, final com.clarkparsia.pellet.api.term.entity.Variable theBindVar) {
		final List<Term> aArgs = Lists.newArrayList();
		if (theBindVar != null) {
			aArgs.add(getFunctionArg(theBindVar));
		}

		final Function aFunction;
		if (theExpression instanceof FunctionEval) {
			final FunctionEval aEval = (FunctionEval) theExpression;
			aFunction = aEval.getFunction();
			for (Expression aArg : aEval.getArgs()) {
				aArgs.add(getFunctionArg(aArg));
			}
		}
		else {
			aFunction = Functions.EQUAL;
			aArgs.add(getFunctionArg(theExpression));
		}

		return theBindVar != null
		       ? OrtizTermFactory.swrlBindAssertion(aFunction, ImmutableList.copyOf(aArgs))
		       : OrtizTermFactory.swrlEvalAssertion(aFunction, ImmutableList.copyOf(aArgs));
	}

	/**
	 * Add a term to those collected.
	 */
	protected void addTerm(final Term theTerm) {
		mTerms.add(theTerm);
	}

	/**
	 * The clause term of a variable, entity or function call of an atom: the same term each time for the same
	 * argument. Variables get new clause variables, function calls nested built-ins, entities constants.
	 */
	protected Term getFunctionArg(final com.clarkparsia.pellet.api.term.Term theTerm) {
		Term aResult = mVarsMap.get(theTerm);
		if (aResult == null) {
			if (theTerm instanceof com.clarkparsia.pellet.api.term.entity.Variable) {
				aResult = TermFactory.variable(mNextVariableIndex++);
			}
			else if (theTerm instanceof FunctionEval) {
				aResult = createSWRLBuiltIn((FunctionEval) theTerm, null);
			}
			else if (theTerm instanceof Entity) {
				aResult = OrtizTermFactory.constant((Entity) theTerm);
			}
			else {
				throwException(theTerm);
			}
			mVarsMap.put(theTerm, aResult);
		}
		return aResult;
	}

	/**
	 * @throws UnsupportedOperationException always, naming the atom that can't be clausified
	 */
	protected void throwException(final com.clarkparsia.pellet.api.term.Term theTerm) {
		throw new UnsupportedOperationException("The rule contains an unsupported atom: " + theTerm);
	}
}
