/*
 * Builds the aggregate descriptions used in a query plan, one kind each for COUNT, MIN, MAX, SUM,
 * AVG, SAMPLE and GROUP_CONCAT. A description holds only a name, a DISTINCT flag and the value
 * expression, plus a separator for GROUP_CONCAT. Its get() call creates a new AggregateFunction of
 * the matching kind with its own running state. Builders let a description be rebuilt with a
 * changed flag or expression; copy() uses one to deep-copy the expression. The toExplainString
 * helpers render either a description or a bare function as NAME(DISTINCT expr) for plan output.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderExplainRenderer;
import com.google.common.base.Objects;

/**
 * Create and manage aggregates
 */
public final class Aggregates {

	/**
	 * The class only holds static factories and render helpers, so the private constructor keeps
	 * it from being created.
	 */
	private Aggregates() {
	}

	/**
	 * Each factory returns an immutable description rather than an accumulator, so one result can
	 * be shared, and every get() on it starts a fresh function with an empty state.
	 */
	public static Aggregate<?> count(final ValueProvider theVar, final boolean theDistinct) {
		return new CountSupplier(theVar, theDistinct);
	}

	public static Aggregate<?> min(final ValueProvider theVar, final boolean theDistinct) {
		return new MinSupplier(theVar, theDistinct);
	}

	public static Aggregate<?> max(final ValueProvider theVar, final boolean theDistinct) {
		return new MaxSupplier(theVar, theDistinct);
	}

	public static Aggregate<?> sum(final ValueProvider theVar, final boolean theDistinct) {
		return new SumSupplier(theVar, theDistinct);
	}

	public static Aggregate<?> avg(final ValueProvider theVar, final boolean theDistinct) {
		return new AvgSupplier(theVar, theDistinct);
	}

	public static Aggregate<?> sample(final ValueProvider theVar, final boolean theDistinct) {
		return new SampleSupplier(theVar, theDistinct);
	}

	/**
	 * The separator provider comes first and is kept beside the value expression; the function
	 * that get() creates refuses a null separator provider.
	 */
	public static Aggregate<?> groupConcat(final ValueProvider theSep, final ValueProvider theVar, final boolean theDistinct) {
		return new GroupConcatSupplier(theSep, theVar, theDistinct);
	}

	/**
	 * Descriptions from this class render with their fixed names; any other Aggregate is first
	 * turned into a function through get(), and its class name is used instead.
	 */
	public static String toExplainString(final PlanVarInfo theInfo, final Aggregate<?> theAggregate) {
		if (theAggregate instanceof AbstractAggregate) {
			return ((AbstractAggregate)theAggregate).toExplainString(theInfo);
		}
		return toExplainString(theInfo, theAggregate.get());
	}

	public static String toExplainString(final PlanVarInfo theInfo, final AggregateFunction theFunction) {
		// The name comes from the class, so the output can differ from the description's own name:
		// a GroupConcat function renders as GROUPCONCAT(...), while its description renders as
		// GROUP_CONCAT(...).
		final String aName = theFunction.getClass().getSimpleName().toUpperCase();

		return aName + "("
				+ (theFunction.isDistinct() ? "DISTINCT " : "")
				+ ValueProviderExplainRenderer.toExplainString(theInfo, theFunction.getExpression())
				+ ")";
	}

	/**
	 * Shared base for every description made here: name, DISTINCT flag and expression are fixed at
	 * construction, and subclasses add only get() and a builder.
	 */
	private static abstract class AbstractAggregate<T extends AggregateFunction> implements Aggregate<T> {

		private final ValueProvider mProvider;
		private final boolean mDistinct;
		protected final String mName;

		protected AbstractAggregate(final String theName, final ValueProvider theProvider, final boolean theDistinct) {
			mName = theName;
			mProvider = theProvider;
			mDistinct = theDistinct;
		}

		@Override
		public final Aggregate<T> copy() {
			// The builder starts from this description's values, and then the expression is
			// replaced with a copy, so the new description does not share the original's
			// expression object.
			return toBuilder().expression(getExpression().copy()).build();
		}

		@Override
		public final AggregateBuilder<T> toBuilder() {
			// Unlike copy(), this hands the same expression object to the builder, so a
			// description built unchanged shares it with this one.
			return createBuilder().distinct(mDistinct).expression(mProvider);
		}

		public abstract AggregateBuilder<T> createBuilder();

		@Override
		public int hashCode() {
			// Uses the same three fields as equals, so equal descriptions hash alike.
			return Objects.hashCode(mName, mDistinct, mProvider);
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == null) {
				return false;
			}

			if (obj == this) {
				return true;
			}

			// The classes must match exactly, so a COUNT and a SUM over the same expression are
			// never equal, even apart from their names.
			if (obj instanceof AbstractAggregate && getClass() == obj.getClass()) {
				final AbstractAggregate<?> aAggregate = (AbstractAggregate<?>) obj;

				return mName.equals(aAggregate.mName)
						&& mDistinct == aAggregate.mDistinct
						&& Objects.equal(mProvider, aAggregate.mProvider);
			}

			return false;
		}

		@Override
		public boolean isDistinct() {
			return mDistinct;
		}

		@Override
		public ValueProvider getExpression() {
			return mProvider;
		}

		@Override
		public String getName() {
			return mName;
		}

		/**
		 * For example, a distinct count renders as COUNT(DISTINCT ...), with the expression drawn
		 * by ValueProviderExplainRenderer against the plan's variable info.
		 */
		public String toExplainString(final PlanVarInfo theInfo) {
			return mName + "("
					+ (mDistinct ? "DISTINCT " : "")
					+ ValueProviderExplainRenderer.toExplainString(theInfo, mProvider)
					+ ")";
		}

		@Override
		public String toString() {
			// Same layout as the explain form, but the expression is written with its own
			// toString, with no variable info needed.
			return mName + "("
					+ (mDistinct ? "DISTINCT " : "")
					+ mProvider
					+ ")";
		}
	}

	/**
	 * Mutable holder that build() reads; both fields start out as null and false until distinct()
	 * and expression() are called.
	 */
	private static abstract class AbstractAggregateBuilder<T extends AggregateFunction> implements AggregateBuilder<T> {

		protected ValueProvider mProvider;
		protected boolean mDistinct;

		@Override
		public AggregateBuilder<T> distinct(final boolean theDistinct) {
			mDistinct = theDistinct;
			return this;
		}

		@Override
		public AggregateBuilder<T> expression(final ValueProvider theExpression) {
			mProvider = theExpression;
			return this;
		}
	}

	private static class CountSupplier extends AbstractAggregate<Count> {

		private CountSupplier(final ValueProvider theProvider, final boolean theDistinct) {
			super("COUNT", theProvider, theDistinct);
		}

		@Override
		public Count get() {
			return new Count(isDistinct(), getExpression());
		}

		@Override
		public AggregateBuilder<Count> createBuilder() {
			// Anonymous builder whose build() makes a new description of the same kind from
			// whatever flag and expression were last set on it.
			return new AbstractAggregateBuilder<Count>() {
				@Override
				public Aggregate<Count> build() {
					return new CountSupplier(mProvider, mDistinct);
				}
			};
		}
	}

	private static class MinSupplier extends AbstractAggregate<Min> {

		private MinSupplier(final ValueProvider theProvider, final boolean theDistinct) {
			super("MIN", theProvider, theDistinct);
		}

		@Override
		public Min get() {
			return new Min(isDistinct(), getExpression());
		}

		@Override
		public AggregateBuilder<Min> createBuilder() {
			return new AbstractAggregateBuilder<Min>() {
				@Override
				public Aggregate<Min> build() {
					return new MinSupplier(mProvider, mDistinct);
				}
			};
		}
	}

	private static class MaxSupplier extends AbstractAggregate<Max> {

		private MaxSupplier(final ValueProvider theProvider, final boolean theDistinct) {
			super("MAX", theProvider, theDistinct);
		}

		@Override
		public Max get() {
			return new Max(isDistinct(), getExpression());
		}

		@Override
		public AggregateBuilder<Max> createBuilder() {
			return new AbstractAggregateBuilder<Max>() {
				@Override
				public Aggregate<Max> build() {
					return new MaxSupplier(mProvider, mDistinct);
				}
			};
		}
	}

	private static class SumSupplier extends AbstractAggregate<Sum> {

		private SumSupplier(final ValueProvider theProvider, final boolean theDistinct) {
			super("SUM", theProvider, theDistinct);
		}

		@Override
		public Sum get() {
			return new Sum(isDistinct(), getExpression());
		}

		@Override
		public AggregateBuilder<Sum> createBuilder() {
			return new AbstractAggregateBuilder<Sum>() {
				@Override
				public Aggregate<Sum> build() {
					return new SumSupplier(mProvider, mDistinct);
				}
			};
		}
	}

	private static class AvgSupplier extends AbstractAggregate<Avg> {

		private AvgSupplier(final ValueProvider theProvider, final boolean theDistinct) {
			super("AVG", theProvider, theDistinct);
		}

		@Override
		public Avg get() {
			return new Avg(isDistinct(), getExpression());
		}

		@Override
		public AggregateBuilder<Avg> createBuilder() {
			return new AbstractAggregateBuilder<Avg>() {
				@Override
				public Aggregate<Avg> build() {
					return new AvgSupplier(mProvider, mDistinct);
				}
			};
		}
	}

	private static class SampleSupplier extends AbstractAggregate<Sample> {

		public SampleSupplier(final ValueProvider theProvider, final boolean theDistinct) {
			super("SAMPLE", theProvider, theDistinct);
		}

		@Override
		public Sample get() {
			return new Sample(isDistinct(), getExpression());
		}

		@Override
		public AggregateBuilder<Sample> createBuilder() {
			return new AbstractAggregateBuilder<Sample>() {
				@Override
				public Aggregate<Sample> build() {
					return new SampleSupplier(mProvider, mDistinct);
				}
			};
		}
	}

	private static class GroupConcatSupplier extends AbstractAggregate<GroupConcat> {

		/**
		 * Separator expression for the concatenation, held in addition to the value expression the
		 * base class keeps.
		 */
		private final ValueProvider mSepProvider;

		private GroupConcatSupplier(final ValueProvider theSepProvider, final ValueProvider theProvider, final boolean theDistinct) {
			super("GROUP_CONCAT", theProvider, theDistinct);
			mSepProvider = theSepProvider;
		}

		@Override
		public String toString() {
			// A null separator provider prints as a single space here.
			return mName + "("
					+ (isDistinct() ? "DISTINCT " : "")
					+ getExpression() + "; separator=\"" + (mSepProvider == null ? " " : mSepProvider)
					+ "\")";
		}

		@Override
		public int hashCode() {
			// Overrides the base so that two GROUP_CONCATs with different separators hash apart.
			return Objects.hashCode(mName, isDistinct(), getExpression(), mSepProvider);
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == null) {
				return false;
			}

			if (obj == this) {
				return true;
			}

			// The separator takes part in equality too, so the same expression joined with "," and
			// with ";" gives two different descriptions.
			if (obj instanceof GroupConcatSupplier) {
				final GroupConcatSupplier aAggregate = (GroupConcatSupplier) obj;

				return mName.equals(aAggregate.mName)
						&& isDistinct() == aAggregate.isDistinct()
						&& Objects.equal(mSepProvider, aAggregate.mSepProvider)
						&& Objects.equal(getExpression(), aAggregate.getExpression());
			}

			return false;
		}

		@Override
		public GroupConcat get() {
			return new GroupConcat(mSepProvider, isDistinct(), getExpression());
		}

		@Override
		public AggregateBuilder<GroupConcat> createBuilder() {
			// The anonymous builder sits inside this instance, so mSepProvider here is the
			// enclosing description's separator; a rebuilt or copied GROUP_CONCAT keeps the same
			// separator object.
			return new AbstractAggregateBuilder<GroupConcat>() {
				@Override
				public Aggregate<GroupConcat> build() {
					return new GroupConcatSupplier(mSepProvider, mProvider, mDistinct);
				}
			};
		}
	}
}
