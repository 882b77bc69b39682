/*
 * Abstract base for aggregates whose running state fits in a long value plus an int datatype code,
 * held in the reusable PartialResult. Subclasses fold inlined values through aggregateInlined and
 * override the finalizeAggregation overload that matches their type. The public
 * finalizeAggregation decodes the raw long according to the datatype and dispatches to one of
 * those overloads. The argument expression is the first argument, or an expression that throws
 * when evaluated if there are none.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ErrorExpression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.List;

public abstract class FixedSizeValueAggregate extends AbstractAggregate {

	/**
	 * The datatype code starts at -1. value() always builds an INTEGER literal from mValue,
	 * whatever mDatatype holds.
	 */
	public static class PartialResult implements ValueOrError {
		public long mValue;
		public int mDatatype;
		{
			mDatatype = -1;
		}

		public long longValue() {
			return mValue;
		}

		@Override
		public Literal value() {
			return Values.literal(mValue, Datatype.INTEGER);
		}

		@Override
		public String stringValue() {
			return String.valueOf(value());
		}

		/**
		 * Shared error marker: isError reports true and longValue throws, so callers must check
		 * isError before reading the number.
		 */
		public static final PartialResult Error = new PartialResult() {
			@Override
			public long longValue() {
				throw new IllegalArgumentException();
			}

			@Override
			public boolean isError() {
				return true;
			}
		};

	}

	/**
	 * Stands in when there is no argument expression; getLiteralToInline reaches it only if a
	 * subclass does not override that path, and then it throws naming the concrete class.
	 */
	class AggregateErrorExpression extends ErrorExpression {
		@Override
		public ValueOrError evaluate(ValueSolution theValueSolution) {
			throw new IllegalStateException("Wrong usage of FixedSizeValueAggregate. should be overridden for " + FixedSizeValueAggregate.this.getClass().getName());
		}
	}

	private final Expression mArgExpression;
	/**
	 * One instance per aggregate, created with the aggregate.
	 */
	final PartialResult mResult = new PartialResult();

	FixedSizeValueAggregate(final String... theURIs) {
		super(theURIs);
		mArgExpression = new AggregateErrorExpression();
	}

	FixedSizeValueAggregate(final boolean isDistinct, final List<Expression> theArgs, final String... theUris) {
		super(isDistinct, theArgs, theUris);
		mArgExpression = getArgs().size() > 0 ? getArgs().get(0) : new AggregateErrorExpression();
	}

	FixedSizeValueAggregate(FixedSizeValueAggregate theAggregate) {
		super(theAggregate);
		mArgExpression = getArgs().size() > 0 ? getArgs().get(0) : new AggregateErrorExpression();
	}

	public abstract PartialResult aggregateInlined(long theMultiplicity, int theDatatype, long theLongValue, int theInlineDatatype);

	public ValueOrError getLiteralToInline(ValueSolution theValueSolution) {
		return mArgExpression.evaluate(theValueSolution);
	}

	public boolean isAssociative() {
		return true;
	}

	public boolean ignoreOnError() {
		return false;
	}

	public boolean requireCount() {
		return true;
	}

	public boolean isFixedSizeAggregate() {
		return true;
	}

	/**
	 * Only numeric types pass. BOOLEAN, DATE and DATETIME return false here even though
	 * finalizeAggregation below has cases for them.
	 */
	public boolean isAppropriateDataType(Datatype theDataType) {
		switch (theDataType) {
			case INT:
			case SHORT:
			case BYTE:
			case UNSIGNED_INT:
			case UNSIGNED_BYTE:
			case UNSIGNED_SHORT:
			case INTEGER:
			case DECIMAL:
			case LONG:
			case UNSIGNED_LONG:
			case FLOAT:
			case DOUBLE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * These three overloads throw unless a subclass overrides the one its datatype is dispatched
	 * to.
	 */
	protected ValueOrError finalizeAggregation(long theValue, long theMultiplicity, Datatype theDataType) {
		throw new IllegalStateException("Wrong aggregate's implementation " + this.getClass().getName());
	}

	protected ValueOrError finalizeAggregation(double theValue, long theMultiplicity) {
		throw new IllegalStateException("Wrong aggregate's implementation " + this.getClass().getName());
	}

	protected ValueOrError finalizeAggregation(float theValue, long theMultiplicity) {
		throw new IllegalStateException("Wrong aggregate's implementation " + this.getClass().getName());
	}

	/**
	 * theValue carries raw bits. Integer types pass it through unchanged, while DECIMAL and DOUBLE
	 * reinterpret it as a double.
	 */
	public ValueOrError finalizeAggregation(ValueInliner theValueInliner, long theValue, Datatype theDataType, long theMultiplicity) {

		switch (theDataType) {
			case INT:
			case SHORT:
			case BYTE:
			case UNSIGNED_INT:
			case UNSIGNED_BYTE:
			case UNSIGNED_SHORT:
			case INTEGER:
			case LONG:
			case UNSIGNED_LONG:
				return finalizeAggregation(theValue, theMultiplicity, theDataType);
			case DECIMAL:
			case DOUBLE:
				return finalizeAggregation(Double.longBitsToDouble(theValue), theMultiplicity);
			case FLOAT:
				// A FLOAT result may hold either float bits in the low 32 bits or double bits.
				// MathUtils.isFloatValue picks which decoding applies.
				if (MathUtils.isFloatValue(theValue)) {
					return finalizeAggregation(Float.intBitsToFloat((int) theValue), theMultiplicity);
				}
				return finalizeAggregation(Double.longBitsToDouble(theValue), theMultiplicity);
			case BOOLEAN:
				return ValueOrError.General.of(Values.literal(theValue, theDataType));
			case DATE:
			case DATETIME:
				// Dates are not decoded here; the inliner turns the stored long back into a value.
				return ValueOrError.General.of(theValueInliner.extract(theValue));
			default:
				return ValueOrError.Error;
		}
	}
}
