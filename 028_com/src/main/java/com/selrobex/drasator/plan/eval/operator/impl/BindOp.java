package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Op for implementing SPARQL BIND.
 *
 */
final class BindOp extends AbstractUnaryOperator implements BindOperator {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BindOp.class);

	/**
	 * Varible names to value expressions that we are binding, i.e. the BIND exprs
	 */
	private final ImmutableMap<Integer,Expression> mBindings;

	/**
	 * A solution object that we use for evaluation
	 */
	private final ValueSolution mValueSolution;

    /**
     * Extends the incoming solution
     */
    private final SolutionExtender mExtender;

    /**
     * Null unless this operator's single sort key is bound by a Constant expression. When set,
     * computeSkipTo uses it instead of asking the argument to skip.
     */
    private final ConstantSkipping mConstantSkipping;

	private final Solution.VariableCursor mCursor = new Solution.VariableCursor();



    BindOp(final ExecutionContext theIndex, final Operator theArg, final ImmutableMap<Integer, Expression> theBindings,
           final SortType theSortType) {
        super(theIndex, theArg, theSortType);
        mBindings = theBindings;
        mValueSolution = new ValueSolution();
        // The extender's variables are the BIND targets plus the argument's variables. This makes
        // room in each solution for the values bind() writes.
        mExtender = theIndex.getSolutionFactory().createSolutionExtender(Sets.union(theBindings.keySet(), theArg.getVars()));
        mConstantSkipping = ConstantSkipping.forBind(theSortType, theBindings, theArg);
    }

    @Override
    public AbstractUnaryOperator copyForArgument(final Operator theArg) {
        // A new instance is built rather than sharing fields, because the extender and the
        // constant skipping both depend on the argument's variables.
        return new BindOp(mExecutionContext, theArg, mBindings, mSortType);
    }

    @Override
    public String toString() {
        return "Bind(" + Joiner.on(',').withKeyValueSeparator(" AS ").join(mBindings) + ")";
    }

    @Override
    public ImmutableMap<Integer,Expression> getBindings() {
        return mBindings;
    }

	@Override
	public Set<Integer> getVars() {
		return Sets.union(mBindings.keySet(), mArg.getVars());
	}

    @Override
    public Set<Integer> getBoundVars() {
        return mBindings.keySet();
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

    private Solution extend(final Solution theArgSolution) {
        return mExtender.extend(theArgSolution);
    }

    @Override
    protected Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        // A constant sort variable has the same value in every row, so skipping only compares the
        // target with that constant. No call reaches the argument's skipTo here.
        if (mConstantSkipping != null) {
            final Solution result = mConstantSkipping.skipTo(this, theSoln);
            return result == null ? endOfData() : result;
        }
        final Solution aSoln = getArg().skipTo(theSoln);
        if (aSoln == null) {
            return endOfData();
        }

        return bind(extend(aSoln));
    }

    @Override
	protected Solution computeNext() throws OperatorException {
		if (getArg().hasNext()) {
			final Solution aArgSolution = getArg().next();
			return bind(extend(aArgSolution));
		}
		else {
			return endOfData();
		}
	}

	/**
	 * Writes each binding into the given solution in map order and returns that same object.
	 */
	private Solution bind(final Solution theArgSolution) {
        for (final Map.Entry<Integer, Expression> aEntry : mBindings.entrySet()) {
			//-- set the Solution onto the value Solution object so that
			//-- we can evaluate things

			mValueSolution.set(theArgSolution, mExecutionContext.getMappings());

			//-- evaluate the expression
        	final Expression aValueProvider = aEntry.getValue();

            // first try the fast case
            if (aValueProvider instanceof ProvidesLong) {
                // One cursor is reused for every entry and every row, so it must be cleared before
                // each read.
                mCursor.clear();
                ((ProvidesLong) aValueProvider).readValue(mCursor, theArgSolution);

                // make sure that the cursor variable name is correct
                // - for example bindings can look like ?x+1 AS ?y, and the infix plus expression
                // will produce a Cursor with ?x, while it should be set to BIND's output variable here - ?y.
                mCursor.name = aEntry.getKey();
                theArgSolution.writeVariable(mCursor);
                // The fast path writes the value directly and skips evaluate() and its error
                // handling.
                continue;
            }
			
			try {
			
				final ValueOrError aValue = aValueProvider.evaluate(mValueSolution);
			
				if (aValue.isError()) {
					// an evaluation error leaves the variable unbound
					theArgSolution.set(aEntry.getKey(), 0L);
				}
				else {
					theArgSolution.setValue(aEntry.getKey(), aValue.value(), mExecutionContext.getMappings());
				}
			}
			catch (final IllegalArgumentException e) {
                // Only IllegalArgumentException is absorbed; the row is kept with the target
                // unbound. Any other exception propagates out of next().
                LOGGER.warn("Uncaught exception in a BIND expression {}", aValueProvider, e);
				// An error has occured during the evaluation of the bind expression. So unbound the variable. 
				theArgSolution.set(aEntry.getKey(), 0L);
			}

		}
		return theArgSolution;
	}

    @Override
    public void close() throws OperatorException {
        AutoCloser autoCloser = AutoCloser.create();
        // The parent close and every closeable found in the bind expressions are all closed. A
        // failure in one does not stop the others.
        autoCloser.register(() -> BindOp.super.close());
        mBindings.values().forEach(theExpr -> Expressions.registerCloseables(theExpr, autoCloser));
        try {
            autoCloser.close();
        } catch (Throwable t) {
            // The first failure is rethrown as an OperatorException, wrapped if it is not already
            // one.
            Throwables.throwIfInstanceOf(t, OperatorException.class);
            throw new OperatorException(t);
        }
    }
}
