/*
 * Base for query functions: holds a function's names, the range of argument counts it accepts, and
 * a reusable array for argument values. Each evaluate variant first checks the count against that
 * range, then collects argument values and hands them to the subclass's internalEvaluate. A count
 * outside the range, an argument that is an error, or an IllegalArgumentException from the
 * subclass all yield ValueOrError.Error. The assert helpers are boolean type tests on RDF values
 * that subclasses can use inside internalEvaluate.
 */
package com.selrobex.drasator.plan.filter.functions;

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
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public abstract class AbstractFunction extends AbstractExpression implements Function {

	/**
	 * All names the function answers to; the first is its primary name.
	 */
	private final ImmutableList<String> mURIs;

	/**
	 * Accepted argument counts; a fixed arity is stored as a singleton range, e.g. 2 becomes
	 * [2..2].
	 */
	private final Range<Integer> mNumReqArgs;

    /**
     * A cache of values of the args of this function. We are keeping these values here, so we can re-use them for every
     * solution, to avoid repeated allocations.
     */
    private Value[] mValues;

	protected AbstractFunction(final int theNumReqArgs, String... theURIs) {
		this(Collections.<Expression>emptyList(), theNumReqArgs, theURIs);
	}

	protected AbstractFunction(Range<Integer> theNumReqArgs, String... theURIs) {
		this(Collections.<Expression>emptyList(), theNumReqArgs, theURIs);
	}


	protected AbstractFunction(final List<Expression> theExpressions,
	                           final int theNumReqArgs,
	                           String... theURIs) {
		this(theExpressions, Range.singleton(theNumReqArgs), theURIs);
	}

	protected AbstractFunction(final List<Expression> theExpressions,
	                           final Range<Integer> theRange,
	                           String... theURIs) {
		super(theExpressions);

		Preconditions.checkNotNull(theURIs, "Function name cannot be null");
		// At least one name is required, which lets getName read index 0 without a check.
		Preconditions.checkArgument(theURIs.length > 0, "Function must have a name");

		mURIs = ImmutableList.copyOf(theURIs);
		mNumReqArgs = theRange;
        // Sized for the initial arguments; evaluate resizes it when the argument count later
        // differs.
        mValues = new Value[theExpressions.size()];
	}

	protected AbstractFunction(final AbstractFunction theFunction) {
		super(theFunction);

		mNumReqArgs = theFunction.mNumReqArgs;
		mURIs = theFunction.mURIs;
        // The copy gets its own value array, so evaluating the copy does not overwrite the
        // original's cached values; names and range are immutable and shared.
        mValues = Arrays.copyOf(theFunction.mValues, theFunction.mValues.length);
	}

    @Override
    public void setArgs(List<Expression> args) {
        super.setArgs(args);
    }

    @Override
	public boolean equals(final Object theO) {
		if (theO == null) {
			return false;
		}
		if (theO == this) {
			return true;
		}
		
		// Equality needs the exact same runtime class, so two different subclasses are never equal
		// even with the same names and range.
		if (getClass().equals(theO.getClass())) {
			final AbstractFunction aFunc = (AbstractFunction) theO;
			
			return mNumReqArgs.equals(aFunc.mNumReqArgs)
				   && mURIs.equals(aFunc.mURIs)
				   && super.equals(theO);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mURIs, mNumReqArgs, mArgs);
	}

	@Override
	public String toString() {
		// Renders just the name when there are no arguments, otherwise e.g. name(a, b).
		return getName() + (mArgs.isEmpty() ? "" : "(" + Joiner.on(", ").join(mArgs) + ")");
	}

	@Override
	public final String getName() {
		return mURIs.get(0);
	}

	@Override
	public final List<String> getNames() {
		return mURIs;
	}

	@Override
	public final ValueOrError evaluate(ValueSolution theArgs) {
		List<Expression> aArgs = getArgs();
		// With a range of [1..2], one or two arguments pass, while three return Error before any
		// argument is evaluated.
		if(!assertRequiredArgs(aArgs.size())) {
			return ValueOrError.Error;
		}

        int aArity = aArgs.size();
        // Reallocates only when the argument count no longer matches, e.g. after setArgs changed
        // three arguments to two.
        if (mValues.length != aArity) {
            mValues = new Value[aArity];
        }
        for (int i = 0; i < aArity; i++) {
            ValueOrError aArgResult = aArgs.get(i).evaluate(theArgs);
            // The first failing argument ends evaluation; later arguments are not evaluated.
            if (aArgResult.isError()) {
                return ValueOrError.Error;
            }
            mValues[i] = aArgResult.value();
        }

        // Only IllegalArgumentException becomes Error; any other exception from the subclass
        // reaches the caller.
        try {
		    return internalEvaluate(mValues);
        }
        catch (IllegalArgumentException e) {
            return ValueOrError.Error;
        }
	}

    /**
     * Same flow for results the caller already computed, filling the cached array instead of
     * evaluating argument expressions.
     */
    public ValueOrError evaluate(ValueOrError... theValues) {
        if(!assertRequiredArgs(theValues.length)) {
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
     * Passes the caller's array straight to internalEvaluate without touching the cached array.
     */
    public ValueOrError evaluate(Value... theValues) {
        if(!assertRequiredArgs(theValues.length)) {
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
	 * Called only with an argument count inside the accepted range; the array may be the cached
	 * one that the next evaluation overwrites, so implementations should not keep it.
	 */
	protected abstract ValueOrError internalEvaluate(Value... theArgs);

	protected boolean assertRequiredArgs(int theArgs) {
		return mNumReqArgs.contains(theArgs);
	}

	protected final boolean assertIRI(Value theValue) {
		return theValue instanceof IRI;
	}

	protected final boolean assertBNode(Value theValue) {
		return theValue instanceof BNode;
	}

	protected final boolean assertLiteral(Value theValue) {
		return theValue instanceof Literal;
	}

	protected final boolean assertStringLiteral(Value theValue) {
		return assertLiteral(theValue) && EvalUtil.isStringLiteral((Literal) theValue);
	}
	
	protected final boolean assertTypedLiteral(Value theValue, Datatype theDatatype) {
		// The datatype is compared with ==, by reference rather than by equals.
		return assertLiteral(theValue) && (theDatatype == ((Literal) theValue).datatype());
	}

	protected final boolean assertNumericLiteral(Value theValue) {
		return assertLiteral(theValue) && EvalUtil.isNumericDatatype(((Literal) theValue).datatype());
	}

	protected final boolean assertDecimalLiteral(Value theValue) {
		return assertLiteral(theValue) && EvalUtil.isDecimalDatatype(((Literal) theValue).datatype());
	}

	protected final boolean assertIntegerLiteral(Value theValue) {
		return assertLiteral(theValue) && EvalUtil.isIntegerDatatype(((Literal) theValue).datatype());
	}

	protected final boolean assertSimpleLiteral(Value theValue) {
		return assertLiteral(theValue) && EvalUtil.isSimpleLiteral((Literal) theValue);
	}

	/**
	 * Lets a subclass test a literal's datatype with any predicate, such as one of the EvalUtil
	 * checks.
	 */
	protected final boolean assertLiteral(Value theValue, Predicate<Datatype> theDatatypeChecker) {
		return assertLiteral(theValue) && theDatatypeChecker.test(((Literal) theValue).datatype());
	}
}
