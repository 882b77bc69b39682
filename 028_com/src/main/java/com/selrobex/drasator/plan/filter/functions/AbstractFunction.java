package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Class for the base evaluated functions
 *
 */
public abstract class AbstractFunction extends AbstractExpression implements Function {

	protected AbstractFunction(int theNumReqArgs, String... theURIs) {
		this(Collections.<Expression>emptyList(), theNumReqArgs, theURIs);
	}

	protected AbstractFunction(Range<Integer> theNumReqArgs, String... theURIs) {
		this(Collections.<Expression>emptyList(), theNumReqArgs, theURIs);
	}

	protected AbstractFunction(List<Expression> theExpressions, int theNumReqArgs, String... theURIs) {
		this(theExpressions, Range.singleton(theNumReqArgs), theURIs);
	}

	/**
	 * At least one name is required, and the first becomes getName(). The scratch array starts
	 * sized to the initial arguments and is resized on evaluation if the arity changes.
	 */
	protected AbstractFunction(List<Expression> theExpressions, Range<Integer> theRange, String... theURIs) {
		super(theExpressions);

		Preconditions.checkNotNull(theURIs, "Function name cannot be null");
		Preconditions.checkArgument(theURIs.length > 0, "Function must have a name");

		mURIs = ImmutableList.copyOf(theURIs);
		mNumReqArgs = theRange;
		mValues = new Value[theExpressions.size()];
	}

	protected AbstractFunction(AbstractFunction theFunction) {
		super(theFunction);
		mNumReqArgs = theFunction.mNumReqArgs;
		mURIs = theFunction.mURIs;
		// The copy gets its own scratch array, so evaluating the copy never overwrites the
		// original's buffer.
		mValues = Arrays.copyOf(theFunction.mValues, theFunction.mValues.length);
	}

	private final ImmutableList<String> mURIs;
	private final Range<Integer> mNumReqArgs;
	/**
	 * This is a reused buffer for evaluated arguments. internalEvaluate receives this same array,
	 * so it must not keep it past the call. It is not final because evaluate may replace it with a
	 * resized one.
	 */
	private Value[] mValues;

	@Override
	public void setArgs(List<Expression> theArgs) {
		super.setArgs(theArgs);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		// The exact runtime class must match, so a subclass never equals its parent function, even
		// with identical names and arguments.
		if (getClass().equals(o.getClass())) {
			AbstractFunction aFunc = (AbstractFunction) o;
			return mNumReqArgs.equals(aFunc.mNumReqArgs)
				   && mURIs.equals(aFunc.mURIs)
				   && super.equals(o);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mURIs, mNumReqArgs, mArgs);
	}

	@Override
	public String toString() {
		return getName() + (mArgs.isEmpty() ? "" : "(" + Joiner.on(", ").join(mArgs) + ")");
	}

	@Override
	public final String getName() {
		// The constructor guarantees at least one name, so index 0 always exists.
		return mURIs.get(0);
	}

	@Override
	public final List<String> getNames() {
		return mURIs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final ValueOrError evaluate(final ValueSolution theArgs) {
		List<Expression> aArgs = getArgs();
		// Arity is checked before any argument is evaluated; a count outside the range, e.g. 3 for
		// Range.closed(1, 2), yields Error.
		if (!assertRequiredArgs(aArgs.size())) {
			return ValueOrError.Error;
		}

		int aArity = aArgs.size();
		// The buffer is resized when setArgs changed the argument count since construction.
		if (mValues.length != aArity) {
			mValues = new Value[aArity];
		}

		for (int i = 0; i < aArity; i++) {
			ValueOrError aArgResult = aArgs.get(i).evaluate(theArgs);
			// The first erroneous argument stops evaluation, and later arguments are not
			// evaluated.
			if (aArgResult.isError()) {
				return ValueOrError.Error;
			}
			mValues[i] = aArgResult.value();
		}

		try {
			return internalEvaluate(mValues);
		}
		catch (IllegalArgumentException e) {
			// catch exceptions thrown when creating literal values from the internal method or conversion errors
			return ValueOrError.Error;
		}
	}

	public ValueOrError evaluate(ValueOrError... theValues) {
		if (!assertRequiredArgs(theValues.length)) {
			return ValueOrError.Error;
		}

		int aArity = theValues.length;
		if (mValues.length != aArity) {
			mValues = new Value[aArity];
		}

		for (int i = 0; i < aArity; i++) {
			if (theValues[i].isError()) {
				return ValueOrError.Error;
			}
			mValues[i] = theValues[i].value();
		}

		try {
			return internalEvaluate(mValues);
		}
		catch (IllegalArgumentException e) {
			return ValueOrError.Error;
		}
	}

	/**
	 * The caller's array goes to internalEvaluate directly, without the buffer and without
	 * per-value error checks.
	 */
	public ValueOrError evaluate(Value... theValues) {
		if (!assertRequiredArgs(theValues.length)) {
			return ValueOrError.Error;
		}

		try {
			return internalEvaluate(theValues);
		}
		catch (IllegalArgumentException e) {
			return ValueOrError.Error;
		}
	}

	/**
	 * The actual implementation
	 *
	 * @param theValues the values to evaluate; order will match {@link Expression#getArgs() }
	 * @return the output
	 * @throws IllegalArgumentException can be thrown if the inputs are the wrong type
	 */
	protected abstract ValueOrError internalEvaluate(Value... theValues);

	/**
	 * Return true if the number of arguments is within the required range.
	 *
	 * @param theArgs the number of args
	 * @return if the number of required arguments matches the actual number
	 */
	protected boolean assertRequiredArgs(final int theArgs) {
		// This is range containment; for example, Range.singleton(2) accepts exactly 2 arguments.
		return mNumReqArgs.contains(theArgs);
	}

	/**
	 * Assert that the input value is an IRI.
	 *
	 * @param theIRI the value
	 * @return if the value is an IRI
	 */
	protected final boolean assertIRI(final Value theIRI) {
		return theIRI instanceof IRI;
	}

	/**
	 * Assert that the input value is a statement
	 *
	 * @param theValue the value
	 * @return if a statement
	 */
	protected final boolean assertStatement(final Value theValue) {
		return theValue instanceof Statement;
	}

	/**
	 * Assert that the input value is a BNode
	 *
	 * @param bnode the value
	 * @return true if the input is a bnode, false otherwise
	 */
	protected final boolean assertBNode(final Value bnode) {
		return bnode instanceof BNode;
	}

	/**
	 * Assert that the input value is an literal
	 *
	 * @param theValue the value
	 * @return if a literal
	 */
	public static final boolean assertLiteral(final Value theValue) {
		return theValue instanceof Literal;
	}

	public static final boolean assertStringLiteral(final Value theValue) {
		return assertLiteral(theValue) && EvalUtil.isStringLiteral((Literal) theValue);
	}

	/**
	 * Assert that the value is a literal with the required datatype
	 *
	 * @param theValue the value
	 * @param theType the required type
	 * @return if the value is a literal and has the required type
	 */
	protected final boolean assertTypedLiteral(final Value theValue, final Datatype theType) {
		return assertLiteral(theValue) && theType == ((Literal) theValue).datatype();
	}

	/**
	 * Return whether or not the input is a numeric literal
	 *
	 * @param theValue the value to check
	 * @return if the input is a numeric literal
	 */
	protected final boolean assertNumericLiteral(final Value theValue) {
		return assertLiteral(theValue) && EvalUtil.isNumericDatatype(((Literal) theValue).datatype());
	}

	/**
	 * Return whether the supplied value is a decimal literal
	 *
	 * @param theValue the value to check
	 * @return if the input is a decimal literal
	 */
	protected final boolean assertDecimalLiteral(final Value theValue) {
		return assertLiteral(theValue) && EvalUtil.isDecimalDatatype(((Literal) theValue).datatype());
	}

	/**
	 * Assert Integer Literal
	 */
	public static final boolean assertIntegerLiteral(final Value theValue) {
		return assertLiteral(theValue) && EvalUtil.isIntegerDatatype(((Literal) theValue).datatype());
	}

	/**
	 * Assert Array Literal
	 */
	public static final boolean assertArrayLiteral(final Value theValue) {
		// The value must be a Literal as well as an ArrayLiteral.
		return assertLiteral(theValue) && theValue instanceof ArrayLiteral;
	}

	/**
	 * Checks whether or not the Value is a PathLiteral
	 */
	public static final boolean assertPathLiteral(final Value theValue) {
		// Unlike the literal checks, this does not require the value to be a Literal.
		return theValue instanceof PathLiteral;
	}

	/**
	 * Assert that the input value is a simple literal (see {@link EvalUtil})
	 *
	 * @param theValue the value to check
	 * @return if the value is a simple literal
	 */
	protected final boolean assertSimpleLiteral(final Value theValue) {
		return assertLiteral(theValue) && EvalUtil.isSimpleLiteral((Literal) theValue);
	}

	protected final boolean assertLiteral(final Value theValue, final Predicate<Datatype> theDatatypeChecker) {
		// The predicate is consulted only for literals; any other value fails without calling it.
		return assertLiteral(theValue) && theDatatypeChecker.test(((Literal) theValue).datatype());
	}
}
