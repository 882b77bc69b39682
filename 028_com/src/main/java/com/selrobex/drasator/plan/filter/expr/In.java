/*
 * Tests whether the first argument's value equals any of the remaining arguments: a match gives
 * True, no match gives False, and no match with an error on any comparison gives Error. On the
 * first evaluate, init chooses one of two Containment strategies and keeps it. Id containment puts
 * the ids of constant members in a hash set and looks up the left id. Default containment keeps
 * resource and string-literal constants in a value set. Both check the members they could not put
 * in a set through testByIteration. mLeft mirrors argument 0, and setArgs and replaceArg resync
 * it.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.optimizer.InlineSafety;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class In extends AbstractExpression implements Function, ComparesLiterals {

	private static final List<String> NAMES = ImmutableList.of("In");

	/**
	 * Mirror of argument 0. setArgs and replaceArg refresh it so evaluate tests the current first
	 * argument.
	 */
	private Expression mLeft;

	/**
	 * Determines if we can do the comparison on IDs or un-decoded objects (i.e. lookup, resource comparisons)
	 */
	private Containment mContainment;

	/**
	 * Used by every value comparison in testByIteration. setLiteralComparator replaces it, and the
	 * copy constructor carries it over.
	 */
	private LiteralComparator mLiteralComparator = LiteralComparator.EXTENDED;

	public In() {
		super();
		mLeft = Expressions.False();
	}

	public In(Expression theExpr, List<Expression> theList) {
		// The tested expression becomes argument 0 and the list members follow it, so getExprList
		// is arguments 1 onward. An empty list matches nothing: evaluate returns False, or Error
		// if the left side is an error.
		super(Iterables.concat(Collections.singletonList(theExpr), theList));

		mLeft = theExpr;
	}

	private In(In theIn) {
		super(theIn);

		// mContainment is not copied, so the copy chooses its strategy and builds its cached sets
		// from its own arguments on its first evaluate.
		mLeft = theIn.mLeft.copy();
		mLiteralComparator = theIn.mLiteralComparator;
	}

	@Override
	public void setArgs(final List<Expression> theArgs) {
		// Requires the tested expression; the member list may be empty, as the constructor allows.
		Preconditions.checkArgument(theArgs.size() > 0, "Invalid arguments for In: " + theArgs);
		super.setArgs(theArgs);
		mLeft = theArgs.get(0);
	}

	@Override
	public String getName() {
		return NAMES.get(0);
	}

	@Override
	public List<String> getNames() {
		return NAMES;
	}

	public Expression getExpr() {
		return mLeft;
	}

	@Override
	public void replaceArg(final Expression theOldChild, final Expression theNewChild) {
		super.replaceArg(theOldChild, theNewChild);
		// After the swap the first argument may be a different object, so mLeft is read again from
		// position 0.
		mLeft = getFirstArg();
	}

	public List<Expression> getExprList() {
		// This is a view of mArgs rather than a copy, so it reflects later changes to the argument
		// list.
		return mArgs.subList(1, mArgs.size());
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public void setLiteralComparator(final LiteralComparator theLiteralComparator) {
		mLiteralComparator = theLiteralComparator;
	}

	@Override
	public ValueOrError.Boolean evaluate(ValueSolution theSoln) {
		// The strategy is chosen on the first call and reused by every later call on this
		// instance.
		if (mContainment == null) {
			init();
		}

		return mContainment.test(mLeft, theSoln);
	}

	private void init() {
		// an index of -3 marks a constant without a known id
		final boolean containsAllKnownConstants = mArgs.stream()
				.filter(e -> e instanceof Constant)
				.map(e -> (Constant) e)
				.noneMatch(c -> !c.getValue().isError() && c.getIndex() == -3L);

		// Id containment needs getArg() to provide a long id and no non-error constant with index
		// -3; otherwise default containment is used.
		final boolean canUseIdContainment = (getArg() instanceof ProvidesLong) && containsAllKnownConstants;

		mContainment = canUseIdContainment ? idContainment() : defaultContainment();
	}

	/**
	 * Compares the left value with each expression using DefaultCompare EQ and returns at the
	 * first match. Errors are remembered rather than returned, so a later match still wins. For
	 * left 5: members (error, 5) give True, (error, 6) give Error, and (6, 7) give False.
	 */
	private ValueOrError.Boolean testByIteration(Value theLeft, ValueSolution theSolution, Iterable<Expression> theRightExpressions) {
		boolean aError = false;

		for (Expression aRight : theRightExpressions) {
			final ValueOrError.Boolean aResult = DefaultCompare.isTrue(Compare.Op.EQ, theLeft, aRight.evaluate(theSolution), mLiteralComparator);

			if (aResult.isTrue()) {
				return aResult;
			}

			aError |= aResult.isError();
		}

		// Value not found, check errors
		return aError ? ValueOrError.Boolean.Error : ValueOrError.Boolean.False;
	}

	private Containment idContainment() {
		return new Containment() {
			// These three fields are filled together by extractIDs on the first test call and
			// reused afterwards.
			LongSet mConstantIDs;
			List<Expression> mGeneralExpressions;
			Set<Datatype> mLiteralTypes;

			@Override
			public ValueOrError.Boolean test(Expression theArg, ValueSolution theSolution) {
				// The left id is read before the left value is evaluated, so a hit in the id set
				// returns True without decoding anything.
				final long aLeftId = ((ProvidesLong) theArg).longValue(theSolution);

				if (mConstantIDs == null) {
					extractIDs(aLiteralTypes -> mLiteralTypes = aLiteralTypes, aIDs -> mConstantIDs = aIDs,
							aExpressions -> mGeneralExpressions = aExpressions);
				}

				if (mConstantIDs.contains(aLeftId)) {
					return ValueOrError.Boolean.True;
				}

				// Slow check for expressions
				final ValueOrError aLeftValue = theArg.evaluate(theSolution);

				// An error on the left makes the whole test an error, and the remaining general
				// members are not checked.
				if (aLeftValue.isError()) {
					return ValueOrError.Boolean.Error;
				}

				// Check the members that we couldn't convert to IDs
				final ValueOrError.Boolean aGeneral = testByIteration(aLeftValue.value(), theSolution, mGeneralExpressions);
				if (aGeneral.isTrue()) {
					return ValueOrError.Boolean.True;
				}

				// Reached only when no member matched. Every datatype among the literal constants,
				// including those whose ids went into the set, is checked against the left
				// literal's type family. One incompatible type turns False into Error: a numeric
				// left against a string constant gives Error, while a numeric left against numeric
				// constants 1 and 2 gives False.
				if (aLeftValue.value() instanceof Literal) {
					final Datatype aLeftType = ((Literal) aLeftValue.value()).datatype();
					boolean aIsNumeric = EvalUtil.isNumericDatatype(aLeftType);
					boolean aIsString = EvalUtil.isStringDatatype(aLeftType);
					boolean aIsBoolean = aLeftType == Datatype.BOOLEAN;
					boolean aIsDate = EvalUtil.isCalendarDatatype(aLeftType);

					// if left is numeric but right has a non-numeric then always error
					// if left is not numeric but right has numeric, then always error.
					// if left is not a numeric and the two types don't match then always error
					if (mLiteralTypes.stream()
							.anyMatch(theType -> (aIsNumeric && !EvalUtil.isNumericDatatype(theType)) ||
									(aIsBoolean && theType != Datatype.BOOLEAN) ||
									(aIsString && !EvalUtil.isStringDatatype(theType)) ||
									(aIsDate && !EvalUtil.isCalendarDatatype(theType)) ||
									(!aIsNumeric && !aIsString && !aIsBoolean && !aIsDate && !theType.equals(aLeftType)))) {

						return ValueOrError.Boolean.Error;
					}
				}

				// not found: an error comparing with a member makes the test an error
				return aGeneral.isError() ? ValueOrError.Boolean.Error : ValueOrError.Boolean.False;
			}
		};
	}

	private Containment defaultContainment() {
		return new Containment() {
			Set<Value> mLookupConstants;
			List<Expression> mGeneralExpressions;

			@Override
			public ValueOrError.Boolean test(Expression theArg, ValueSolution theSolution) {

				// The left side is evaluated on every call. Only resources and string literals use
				// the lookup set; other values are compared against every member by iteration.
				ValueOrError aLeft = theArg.evaluate(theSolution);

				if (aLeft.isError()) {
					return ValueOrError.Boolean.Error;
				}

				final Value aLeftVal = aLeft.value();

				if (!(aLeftVal instanceof Resource) &&
						!EvalUtil.isStringLiteral((Literal) aLeftVal)) {
					return testByIteration(aLeftVal, theSolution, getExprList());
				}

				// The set is built on the first resource or string-literal left value and reused
				// afterwards.
				if (mLookupConstants == null) {
					extractLookupConstants(aResources -> mLookupConstants = aResources,
							aExpressions -> mGeneralExpressions = aExpressions);
				}

				// Membership relies on Value.equals. On a miss, only the members kept out of the
				// set are compared, so constants already in the set are not compared again.
				if (mLookupConstants.contains(aLeftVal)) {
					return ValueOrError.Boolean.True;
				}

				return testByIteration(aLeftVal, theSolution, mGeneralExpressions);
			}
		};
	}

	/**
	 * Splits the members into constants that go in the set (resources and string literals) and
	 * everything else, which testByIteration still evaluates. ImmutableSet.Builder ignores
	 * duplicate constants.
	 */
	private void extractLookupConstants(Consumer<Set<Value>> theResourcesConsumer, Consumer<List<Expression>> theExpressionsConsumer) {
		final List<Expression> aExprList = getExprList();
		final ImmutableSet.Builder<Value> aResources = ImmutableSet.builder();
		final ImmutableList.Builder<Expression> aExpressions = ImmutableList.builder();

		for (final Expression aExpr : aExprList) {
			if (aExpr instanceof Constant) {
				final Value aConstant = ((Constant) aExpr).getValue().value();
				if (aConstant instanceof Resource || EvalUtil.isStringLiteral((Literal) aConstant)) {

					aResources.add(((Constant) aExpr).getValue().value());
					continue;
				}
			}

			aExpressions.add(aExpr);
		}

		theResourcesConsumer.accept(aResources.build());
		theExpressionsConsumer.accept(aExpressions.build());
	}

	/**
	 * Records the datatype of every literal constant, whether or not its id is taken, so the type
	 * check in idContainment sees all constant literals. Constants accepted by
	 * InlineSafety.canCompareID contribute their index to the id set. All other members, including
	 * non-constants, stay in the list for iteration.
	 */
	private void extractIDs(Consumer<Set<Datatype>> theLiteralTypesConsumer,
	                        Consumer<LongSet> theIDConsumer,
	                        Consumer<List<Expression>> theExpressionsConsumer) {

		final List<Expression> aExprList = getExprList();
		final LongSet aIDs = new LongHashSet();
		// Half the member count is only a starting capacity; the list grows as needed.
		final List<Expression> aExpressions = Lists.newArrayListWithExpectedSize(aExprList.size() / 2);
		final Set<Datatype> aLiteralTypes = Sets.newHashSet();

		for (final Expression aExpr : aExprList) {
			if (aExpr instanceof Constant) {
				final Constant aConstant = (Constant) aExpr;

				if (aConstant.getValue().value() instanceof Literal) {
					final Datatype aDatatype = ((Literal) aConstant.getValue().value()).datatype();
					aLiteralTypes.add(aDatatype);
				}

				if (InlineSafety.canCompareID(aConstant.getValue().value())) {
					aIDs.add(aConstant.getIndex());
					continue;
				}
			}
			aExpressions.add(aExpr);
		}

		theLiteralTypesConsumer.accept(aLiteralTypes);
		theIDConsumer.accept(aIDs);
		theExpressionsConsumer.accept(aExpressions);
	}

	@Override
	public In copy() {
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
		// Equal only when the inherited equality holds and the argument lists match in order. The
		// chosen strategy and the literal comparator are not compared.
		if (obj == this) {
			return true;
		}

		if (obj instanceof In) {
			final In aIn = (In) obj;

			return super.equals(obj) && mArgs.equals(aIn.mArgs);

		}
		return false;
	}

	/**
	 * Strategy chosen by init. test receives the tested expression and the current solution and
	 * returns True, False or Error.
	 */
	interface Containment {
		ValueOrError.Boolean test(Expression theArg, ValueSolution theSolution);
	}
}
