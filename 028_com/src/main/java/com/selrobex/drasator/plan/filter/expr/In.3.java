package com.selrobex.drasator.plan.filter.expr;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.optimizer.InlineSafety;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;

/**
 * Tests whether the value of an expression equals one of a list of values
 * <p/>
 * <code>In(x, a, b, c)</code> True if x = a OR if x = b OR if x = c
 */
public final class In extends AbstractExpression implements Expression, ComparesLiterals {

	/**
	 * Marker datatype recorded for literals whose datatype is null, so the literal-type set never
	 * holds null; the type check below matches simple literals against it.
	 */
	private static final IRI SIMPLE_LITERAL_TYPE = Values.iri("urn:empty");

	/**
	 * Null until the first evaluate; after that it is fixed for this instance, chosen from the
	 * type of the tested argument.
	 */
	private Containment mContainment;

	private LiteralComparator mLiteralComparator = LiteralComparator.EXTENDED;

	public In(Expression theExpr, List<Expression> theList) {
		// Argument 0 is the tested expression and the rest are the candidates, so In(x, a, b) has
		// three args.
		super(Iterables.concat(Collections.singletonList(theExpr), theList));
	}

	private In(In theIn) {
		super(theIn);
		mLiteralComparator = theIn.mLiteralComparator;
	}

	public Expression getExpr() {
		return getArg();
	}

	public List<Expression> getExprList() {
		// A view over the arguments after the first, not a copy.
		return mArgs.subList(1, mArgs.size());
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public void setLiteralComparator(final LiteralComparator theLiteralComparator) {
		mLiteralComparator = theLiteralComparator;
	}

	@Override
	public Value evaluate(final ValueSolution theSoln) throws ExpressionEvaluationException {
		// we need to detect whether we're operating on a list of IRIs, or on something else;
		// the easiest way to do this on the first call to 'evaluate' and then create an
		// instance of 'Containment' that can directly do the fastest test before going through
		// the generic expressions.
		if (mContainment == null) {
			init();
		}

		return mContainment.test(getArg(), theSoln) ? Values.TRUE : Values.FALSE;
	}

	/**
	 * Chosen once: an argument that provides a long ID is matched against the constants' IDs
	 * first, and anything else is matched by value.
	 */
	private void init() {
		// if the argument provides a numeric ID we can go through a more optimized route, if not we'll fall back to the default
		mContainment = getArg() instanceof ProvidesLong ? idContainment() : defaultContainment();
	}

	/**
	 * Test 'theLeft' to see whether it is equal to any element of 'theRightExpressions'.
	 *
	 * The semantics here are different from the 'equals' operator. Here, we're looking for
	 * whether the contents of 'left' matches any of the contents of 'right'.
	 *
	 * @param theLeft
	 * @param theSolution
	 * @param theRightExpressions
	 * @return  'true' if any element in 'right' is equivalent to left.
	 * @throws ExpressionEvaluationException if none of the values match and there was at least one that had an exception
	 */
	private boolean testByIteration(final Value theLeft, final ValueSolution theSolution, final Iterable<Expression> theRightExpressions) throws ExpressionEvaluationException {
		// Only the last error is kept, and it is thrown only when nothing matched. For In(x, e, a)
		// with x = a, where e fails, the result is true.
		ExpressionEvaluationException aE = null;
		for (Expression aRight : theRightExpressions) {
			try {
				if (DefaultCompare.isTrue(Compare.Op.EQ, theLeft, aRight.evaluate(theSolution), mLiteralComparator)) {
					return true;
				}
			}
			catch (ExpressionEvaluationException theE) {
				aE = theE;
			}
		}

		if (aE != null) {
			throw aE;
		}

		return false;
	}

	private Containment idContainment() {
		return new Containment() {

			/**
			 * A set containing optimized IDs
			 */
			LongSet mConstantIDs;

			/**
			 * Expressions to be evaluated, given 'mConstantIDs' doesn't directly contain the value
			 */
			List<Expression> mGeneralExpressions;

			/**
			 * Literal types that are valid for comparison when only comparing IDs
			 */
			Set<IRI> mLiteralTypes;

			@Override
			public boolean test(final Expression theArg, final ValueSolution theSolution) throws ExpressionEvaluationException {
				// The argument's dictionary ID, compared against the constant IDs before any value
				// is built.
				final long aLeftId = ((ProvidesLong) theArg).longValue(theSolution);
				// The constants are split on the first test and reused for every later solution.
				if (mConstantIDs == null) {
					extractIDs(theLiteralTypes -> mLiteralTypes = theLiteralTypes,
					           theIDs -> mConstantIDs = theIDs,
					           theExpressions -> mGeneralExpressions = theExpressions);
				}

				// A hit needs no value lookup. A miss falls back to value comparison, because two
				// equal values can have different IDs.
				if (mConstantIDs.contains(aLeftId)) {
					return true;
				}

				// else we need to eval theArg
				final Value aLeftValue = theArg.evaluate(theSolution);

				// see if any of the expressions match (these may be as simple
				// as special projections as http://www.w3.org/2000/01/rdf-schema##member,
				// or they may be expensive function expressions)
				if (testByIteration(aLeftValue, theSolution, mGeneralExpressions)) {
					return true;
				}

				// if we know that all literals are comparable, make sure that the value that we need to compare
				// against is comparable.
				if (aLeftValue instanceof Literal) {
					final IRI aLeftType = ((Literal) aLeftValue).getDatatype();

					final boolean aIsSimple = aLeftType == null;
					final boolean aIsNumeric = !aIsSimple && EvalUtil.isNumericDatatype(aLeftType);
					final boolean aIsString = !aIsSimple && EvalUtil.isStringDatatype(aLeftType);
					final boolean aIsBoolean = !aIsSimple && EvalUtil.isBooleanDatatype(aLeftType);
					final boolean aIsDate = !aIsSimple && EvalUtil.isCalendarDatatype(aLeftType);

					if (mLiteralTypes.stream().anyMatch(theType ->
					    // these checks look a little backwards, but consider the following two concrete examples:
					    // case 1:
					    // * aLeftType  = xsd:int
					    // * mLiteralTypes = 10, 100, 10.0d, 3.1416f
					    // * this is consistent, so no error throws
					    // case 2:
					    // * aLeftType  = xsd:int
					    // * mLiteralTypes = "foo"
					    // * we consistently can't compare here, so we throw
						(aIsSimple  && !SIMPLE_LITERAL_TYPE.equals(theType))
						|| (aIsNumeric && !EvalUtil.isNumericDatatype(theType))
						|| (aIsBoolean && !EvalUtil.isBooleanDatatype(theType))
						|| (aIsString  && !EvalUtil.isStringDatatype(theType))
						|| (aIsDate    && !EvalUtil.isCalendarDatatype(theType))
						|| (!aIsSimple && !aIsNumeric && !aIsString && !aIsBoolean && !aIsDate && !theType.equals(aLeftType))) ) {

						throw new ExpressionEvaluationException("Different literals");
					}
				}

				return false;
			}
		};
	}

	/**
	 * A generic containment test that extracts all 'Resource' instances as possible
	 * constants that are stored in a Set as an optimization.
	 */
	private Containment defaultContainment() {
		return new Containment() {

			Set<Resource> mResources;

			List<Expression> mGeneralExpressions;

			@Override
			public boolean test(final Expression theArg, final ValueSolution theSolution) throws ExpressionEvaluationException {
				final Value aLeft = getArg().evaluate(theSolution);
				if (aLeft instanceof Resource) {

					// only bother calculating this on demand
					if (mResources == null) {
						// Built only once a Resource has to be tested; later solutions reuse the
						// split.
						extractResources(theResources -> mResources = theResources,
						                 theExpressions -> mGeneralExpressions = theExpressions);
					}

					// The hash set answers constant Resources; only the non-constant candidates
					// are evaluated.
					return mResources.contains(aLeft) || testByIteration(aLeft, theSolution, mGeneralExpressions);
				}
				else {
					// this must be a Literal; this call also makes sure that we skip the Set check
					// since we only insert Resources into the set.
					return testByIteration(aLeft, theSolution, getExprList());
				}
			}
		};
	}

	private void extractResources(final Consumer<Set<Resource>> theResourcesConsumer, final Consumer<List<Expression>> theExpressionsConsumer) {
		final List<Expression> aExprList = getExprList();
		// Only Constants whose value is a Resource go in the set; every other candidate is kept
		// for evaluation.
		final Set<Resource> aResources = Sets.newHashSetWithExpectedSize(aExprList.size());
		final List<Expression> aExpressions = Lists.newArrayListWithExpectedSize(aExprList.size() / 2);
		for (Expression aExpr : aExprList) {
			if (aExpr instanceof Constant && ((Constant) aExpr).getValue() instanceof Resource) {
				aResources.add((Resource) ((Constant) aExpr).getValue());
			}
			else {
				aExpressions.add(aExpr);
			}
		}

		theResourcesConsumer.accept(aResources);
		theExpressionsConsumer.accept(aExpressions);
	}

	private void extractIDs(final Consumer<Set<IRI>> theLiteralTypesConsumer, final Consumer<LongSet> theIDConsumer, final Consumer<List<Expression>> theExpressionsConsumer) {
		final List<Expression> aExprList = getExprList();
		final LongSet aIDs = new LongHashSet();
		final List<Expression> aExpressions = Lists.newArrayListWithExpectedSize(aExprList.size() / 2);
		final Set<IRI> aLiteralTypes = Sets.newHashSet();

		for (Expression aExpr : aExprList) {
			if (aExpr instanceof Constant) {
				final Constant aConstant = (Constant) aExpr;

				// the dictionary might convert one ID type into another automatically, like iri string literals; we
				// only want to track the Literals that we know are comparable for performance reasons for later.
				if (aConstant.getValue() instanceof Literal) {
					final IRI aDatatype = ((Literal) aConstant.getValue()).getDatatype();
					// Types are recorded for every literal constant, including those later matched
					// by ID, because the error check in the test must see all of them.
					aLiteralTypes.add(aDatatype != null ? aDatatype : SIMPLE_LITERAL_TYPE);
				}

				// Only values whose ID equality implies value equality are matched by ID; the rest
				// are compared by value.
				if (InlineSafety.canCompareID(aConstant.getValue())) {
					aIDs.add(aConstant.getIndex());
				}
				else {
					aExpressions.add(aExpr);
				}
			}
			else {
				aExpressions.add(aExpr);
			}
		}

		theLiteralTypesConsumer.accept(aLiteralTypes);
		theIDConsumer.accept(aIDs);
		theExpressionsConsumer.accept(aExpressions);
	}

	@Override
	public In copy() {
		// The copy starts with no cached containment and builds its own on the first evaluate.
		return new In(this);
	}

	@Override
	public String toString() {
		return "In (" + getFirstArg() + ", " + getExprList() + ")";
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), mArgs);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		else if (obj instanceof In) {
			In aIn = (In) obj;
			// the arguments are equal here given that Constants overwrite equals
			return super.equals(obj) && mArgs.equals(aIn.mArgs);
		}
		else {
			return false;
		}
	}


	interface Containment {
		boolean test(Expression theArg, ValueSolution theSolution) throws ExpressionEvaluationException;
	}
}
