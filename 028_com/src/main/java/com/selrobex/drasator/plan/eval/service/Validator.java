/*
 * Checks that a service call's parameters, held in a ServiceParameters object, have the shape a
 * subclass expects. A subclass's validate() reads parameters through get, sub or contains, and
 * each of these records the predicate in mValidPredicates as known. It then applies shape checks
 * such as singleVariable or oneOf, usually wrapped in optional or mandatory. invalidPredicates
 * must run after those reads, because it rejects any supplied predicate that was never looked up.
 * Every failed check throws IllegalArgumentException through Guava Preconditions.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * <p>Common base class for validating query plan function invocation via a {@link ServiceParameters} object</p>
 * 
 */
public abstract class Validator {

	private final ServiceParameters mParameters;

	/**
	 * Predicates read so far during validation; it only grows, and invalidPredicates compares the
	 * supplied predicates against it.
	 */
	private final Set<IRI> mValidPredicates;

	protected Validator(ServiceParameters theParameters) {
		mParameters = theParameters;
		mValidPredicates = Sets.newHashSet();
	}

	public abstract void validate();

	/**
	 * The predicate is recorded before its terms are read, so it counts as known even if a later
	 * check on it fails.
	 */
	protected List<QueryTerm> get(IRI thePredicate) {
		mValidPredicates.add(thePredicate);
		return mParameters.get(thePredicate);
	}

	protected Optional<ServiceParameters> sub(IRI thePredicate) {
		mValidPredicates.add(thePredicate);
		return mParameters.sub(thePredicate);
	}

	protected boolean contains(IRI thePredicate) {
		mValidPredicates.add(thePredicate);
		return mParameters.contains(thePredicate);
	}

	/**
	 * Empty and multi-valued lists get separate messages; e.g. two terms pass the first check and
	 * fail the second.
	 */
	private void singleValue(List<QueryTerm> aTerms, IRI thePredicate) {
		Preconditions.checkArgument(aTerms.size() > 0, thePredicate + " must have a value");
		Preconditions.checkArgument(aTerms.size() == 1, thePredicate + " must have only 1 value");
	}

	protected void singleVariable(IRI thePredicate) {
		List<QueryTerm> aTerms = get(thePredicate);
		singleValue(aTerms, thePredicate);
		Preconditions.checkArgument(aTerms.get(0).isVariable(), thePredicate + " must be a variable");
	}

	protected void multipleVariables(IRI thePredicate) {
		List<QueryTerm> aTerms = get(thePredicate);
		// An empty list fails here, so allMatch is never reached with no terms.
		Preconditions.checkArgument(aTerms.size() > 0, thePredicate + " must have at least 1 variable");
		Preconditions.checkArgument(aTerms.stream().allMatch(QueryTerm::isVariable), thePredicate + " can only contain variables");
	}

	protected void singleConstant(IRI thePredicate) {
		List<QueryTerm> aTerms = get(thePredicate);
		singleValue(aTerms, thePredicate);
		Preconditions.checkArgument(aTerms.get(0).isConstant(), thePredicate + " must be a constant");
	}

	protected void singleLiteral(IRI thePredicate) {
		singleConstant(thePredicate);
		// singleConstant has already proven there is exactly one term, so index 0 below is in
		// range.
		List<QueryTerm> aTerms = get(thePredicate);
		Preconditions.checkArgument(aTerms.get(0).getValue().value() instanceof Literal, thePredicate + " must be a literal");
	}

	protected void singleNumber(IRI theKey) {
		singleLiteral(theKey);
		// The cast holds because singleLiteral has just checked that the value is a Literal.
		Literal aLiteral = (Literal) get(theKey).get(0).getValue().value();
		Preconditions.checkArgument(EvalUtil.isNumericDatatype(aLiteral.datatype()), theKey + " must be a number");
	}

	protected void singleInteger(IRI theKey) {
		singleLiteral(theKey);
		Literal aLiteral = (Literal) get(theKey).get(0).getValue().value();
		Preconditions.checkArgument(EvalUtil.isIntegerDatatype(aLiteral.datatype()), theKey + " must have an integer datatype");
	}

	protected void singleBoolean(IRI theKey) {
		singleLiteral(theKey);
		Literal aLiteral = (Literal) get(theKey).get(0).getValue().value();
		Preconditions.checkArgument(EvalUtil.isBooleanDatatype(aLiteral.datatype()), theKey + " must be a boolean");
	}

	protected void singleIRI(IRI thePredicate) {
		// The terms are fetched before singleConstant runs, but index 0 is only read after
		// singleConstant has passed.
		List<QueryTerm> aTerms = get(thePredicate);
		singleConstant(thePredicate);
		Preconditions.checkArgument(aTerms.get(0).getValue().value() instanceof com.drasator.stark.IRI, thePredicate + " must be a IRI");
	}

	protected void namedArguments(IRI thePredicate) {
		Preconditions.checkArgument(sub(thePredicate).isPresent(), thePredicate + " must be named arguments");
	}

	/**
	 * Passes when any allowed value appears among the predicate's term values, so extra terms
	 * beside an allowed one still pass; e.g. allowed {a, b} with terms [c, a] passes, while an
	 * empty term list fails.
	 */
	protected Consumer<IRI> oneOf(Value... theValues) {
		return thePredicate -> {
			List<Value> aTerms = Lists.transform(get(thePredicate), aTerm -> aTerm.getValue().value());
			Preconditions.checkArgument(Arrays.stream(theValues).anyMatch(aTerms::contains),
				thePredicate + " has an invalid value: " + aTerms);
		};
	}

	/**
	 * Tries the validators in order and stops at the first that does not throw. If all of them
	 * throw, the last exception is rethrown; other exception types escape at once, and an empty
	 * validator list accepts anything.
	 */
	protected Consumer<IRI> oneOf(Consumer<IRI>... theValidators) {
		return (aIRI) -> {
			IllegalArgumentException aLastException = null;
			for (Consumer<IRI> aValidator : theValidators) {
				try {
					aValidator.accept(aIRI);
					return;
				}
				catch (IllegalArgumentException e) {
					aLastException = e;
				}
			}
			if (aLastException != null) {
				throw aLastException;
			}
		};
	}

	protected void optional(IRI thePredicate, Consumer<IRI> theValidator) {
		// contains also records the predicate, so an absent optional predicate still counts as
		// known.
		if (contains(thePredicate)) {
			theValidator.accept(thePredicate);
		}
	}

	/**
	 * The predicate is recorded only if the validator reads it through get, sub or contains.
	 */
	protected void mandatory(IRI thePredicate, Consumer<IRI> theValidator) {
		theValidator.accept(thePredicate);
	}

	/**
	 * Must run after every read in validate(), or predicates read later are wrongly reported as
	 * invalid.
	 */
	protected void invalidPredicates() {
		for (IRI aPredicate : mParameters.predicates()) {
			Preconditions.checkArgument(mValidPredicates.contains(aPredicate), "Invalid predicate " + aPredicate);
		}
	}
	
	/**
	 * Reads mParameters directly, so neither predicate is recorded as valid here. The set copy
	 * collapses duplicates within one predicate, and any term present under both predicates fails
	 * the check.
	 */
	protected void exclusiveQueryTerms(IRI theFirstPredicate, IRI theSecondPredicate) {
		Set<QueryTerm> aFirstTerms = ImmutableSet.copyOf(mParameters.get(theFirstPredicate));
		Set<QueryTerm> aSecondTerms = ImmutableSet.copyOf(mParameters.get(theSecondPredicate));
		Preconditions.checkArgument(Sets.intersection(aFirstTerms, aSecondTerms).size() == 0,
		                            theFirstPredicate + " and " + theSecondPredicate + " cannot share query terms");
	}
	
	/**
	 * Also bypasses recording; the deprecated predicate must be absent entirely, whatever its
	 * value.
	 */
	protected void deprecated(IRI theDeprecatedPredicate, IRI theNewPredicate) {
		Preconditions.checkArgument(!mParameters.contains(theDeprecatedPredicate),
		                            theDeprecatedPredicate + " is deprecated, use " + theNewPredicate + " instead");
	}
}
