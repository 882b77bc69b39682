/*
 * Produces solutions for the top-k query form by binding one variable, and optionally a context
 * variable, from the argument operator or from the index's node listing. The actual iteration is
 * built lazily by initIteration on the first computeNext or computeSkipTo call. The argument's
 * first solution decides its shape: a constant variable gives at most one solution, a variable the
 * argument already binds is passed through the filter, and an unbound variable is enumerated from
 * the index over mContexts. Reset and skip delegate to that iteration, and close releases both the
 * argument chain and the iteration.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.MustBeClosed;

import java.util.Comparator;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongPredicate;

/**
 * Abstract Operator for evaluating the top-k query form.
 */
public abstract class AbstractTopOp extends AbstractUnaryOperator implements UnaryOperator, BindsVariables {

    /**
     * Sentinel for "no filter"; allResources compares mFilter against it by identity and then
     * hands the index a null filter instead.
     */
    private static LongPredicate ALWAYS_TRUE = (id) -> true;
    /**
     * Null until the first computeNext or computeSkipTo call; initIteration asserts it is still
     * null when it runs.
     */
    private SkippingIterator<Solution> mSolutionIteration;
    protected final LongPredicate mFilter;
    protected final QueryTerm mVar;
    protected final QueryTerm mContextVar;
    /**
     * Context ids that allResources enumerates nodes over: a single id when the context variable
     * is a constant, else the scoped dataset's translated contexts.
     */
    protected final long[] mContexts;
    private final ImmutableSet<Integer> mVars;

    protected AbstractTopOp(final ExecutionContext theExecCxt, final QueryTerm theVariable, final QueryTerm theContextVar,
                            final ScopedDataset theScopedDataset, final Operator theArg, final LongSet theFilterElements) {
        super(theExecCxt, theArg, SortType.by(theVariable.getName()));

        mVar = theVariable;
        mContextVar = theContextVar;

        // if there is a filter we need a function that will tell us whether or not an id is
        // contained within the filter set.
        mFilter = theFilterElements == null
                  ? ALWAYS_TRUE
                  : IndexUtils.getIRIFilter(getMappings(), theFilterElements);

        // find which contexts correspond to the scoped dataset-DBNAMED|DEFAULT|ALL-so that
        // the values of the context var (if there is one) can be bound.
        final QueryDataset aDataset = theScopedDataset.getQueryDataset();
        final long[] aContexts = aDataset.getTranslator().translate(aDataset, theScopedDataset.getScope(), theExecCxt.getMappings());

        mContexts = theContextVar != null && theContextVar.isConstant() // are we binding vars evaluated on named-graphs?
            ? new long[] { theContextVar.getIndex() } // GRAPH foo { ... }
            : aContexts; // TopK(c=foo:x); <http://example.com/foo:x> a rdf:type .

        mVars = vars(mVar, mContextVar, theArg);
    }

    /**
     * For a copy over another argument: the contexts and the filter are already resolved.
     */
    protected AbstractTopOp(final ExecutionContext theExecCxt, final Operator theArg, final QueryTerm theVariable,
                            final QueryTerm theContextVar, final long[] theContexts, final LongPredicate theFilter) {
        super(theExecCxt, theArg, SortType.by(theVariable.getName()));
        mFilter = theFilter;
        mVar = theVariable;
        mContextVar = theContextVar;
        mContexts = theContexts;
        mVars = vars(mVar, mContextVar, theArg);
    }

    /**
     * Constant terms bind nothing, so only non-constant names are added. The builder drops
     * duplicates, so a variable the argument also binds appears once.
     */
    private static ImmutableSet<Integer> vars(final QueryTerm theVar, final QueryTerm theContextVar, final Operator theArg) {
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();

        if (!theVar.isConstant()) {
            aBuilder.add(theVar.getName());
        }

        if (theContextVar != null && !theContextVar.isConstant()) {
            aBuilder.add(theContextVar.getName());
        }

        aBuilder.addAll(theArg.getVars());

        return aBuilder.build();
    }

    @Override
    public Set<Integer> getVars() {
        return mVars;
    }

    @Override
    public Set<Integer> getBoundVars() {
        return getVars();
    }

    @Override
    public String toString() {
        return "Top(" + (mVar.isConstant() ? mVar.getValue() : mVar.getName()) + ")";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // Cancellation is checked once per produced solution; computeSkipTo below does not check
        // it.
        checkCanceled();
        if (mSolutionIteration == null) {
            mSolutionIteration = initIteration();
        }

        if (mSolutionIteration.hasNext()) {
            return mSolutionIteration.next();
        }
        return endOfData();
    }

    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        if (mSolutionIteration == null) {
            mSolutionIteration = initIteration();
        }
        return mSolutionIteration.skipTo(theSoln);
    }

    @Override
    protected void performReset() throws OperatorException {
        if (mSolutionIteration != null) {
            mSolutionIteration.reset();
        }
    }

    @Override
    public void close() throws OperatorException {
        // Local copy so the finally block can close the iteration after super.close() has closed
        // the argument.
        SkippingIterator<?> ignore = mSolutionIteration; // won't have reference via our own iteration method
        Throwable e = null;
        try {
            super.close();
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            // If super.close() threw, a failure closing the iteration is attached as suppressed so
            // the first exception propagates; otherwise the iteration's own close failure
            // propagates.
            if (ignore != null) {
                if (e != null) {
                    try {
                        ignore.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                }
                else {
                    ignore.close();
                }
            }
        }
    }

    @MustBeClosed
    private SkippingIterator<Solution> initIteration() throws OperatorException {
        assert mSolutionIteration == null;
        // An argument with no solutions falls through to the empty iterator, whether or not the
        // variable is constant.
        if (mArg.hasNext()) {
            // peek does not consume, so filterArg still sees this first solution.
            Solution aSoln = mArg.peek();
            final SolutionFactory<?> aSolutionFactory = this.getExecutionContext().getSolutionFactory().variables(this.getVars());
            final Solution aReusable = aSolutionFactory.newSolution();
            // A value of 0L means the argument's first solution leaves the variable unbound; only
            // this first solution decides the mode for the whole stream.
            long aVal = aSoln.get(mVar.getName());
            if (!mVar.isConstant()) {
                if (aVal != 0L) {
                    return filterArg();
                }
                // aReusable is the one Solution object that the transformer overwrites for every
                // node, so each emitted solution is the same instance.
                return allResources(aReusable);
            }
            // For a constant, a value rejected by the filter yields the empty iterator.
            if (mFilter.test(mVar.getIndex())) {
                // Example: the constant has index 42 and the peeked solution holds 7. 42 is
                // written into it and the argument is skipped to; a null or non-42 result then
                // falls through to the empty iterator.
                if (aVal != mVar.getIndex()) {
                    aSoln.set(mVar.getName(), mVar.getIndex());
                    // we need to ask the arg if it has a next solution given the bindings we just installed
                    aSoln = mArg.skipTo(aSoln);
                    aVal = aSoln == null ? 0L : aSoln.get(mVar.getName());
                }
                if (aVal == mVar.getIndex()) {
                    // Emits just this one argument solution; further argument solutions with the
                    // same value are not read.
                    return SkippingIterators.singletonIterator(aSoln, comparator());
                }
            }
        }
        // This is closeable but does not need closing as it cannot throw an exception (empty iterator)
        return SkippingIterators.emptyIterator();
    }

    /**
     * Streams the argument's solutions, keeping only those whose variable value passes mFilter,
     * ordered by this operator's comparator.
     */
    private SkippingIterator<Solution> filterArg() {
        return new AbstractSkippingIterator<Solution>(this.comparator()) {
            private boolean passesFilter(final Solution theSoln) {
                final long aVal = theSoln.get(mVar.getName());
                return mFilter.test(aVal);
            }

            @Override
            protected Solution computeNext() throws OperatorException {
                while (mArg.hasNext()) {
                    final Solution aSoln = mArg.next();
                    if (passesFilter(aSoln)) {
                        return aSoln;
                    }
                }
                return endOfData();
            }

            @Override
            protected Solution computeSkipTo(final Solution theSoln) throws OperatorException {
                // After skipping, a rejected solution is not retried; scanning resumes with the
                // argument's following solutions.
                final Solution aSoln = getArg().skipTo(theSoln);
                if (aSoln == null) {
                    return endOfData();
                }
                else if (passesFilter(aSoln)) {
                    return aSoln;
                }
                else {
                    return computeNext();
                }
            }

            @Override
            protected void performReset() throws OperatorException {
                // Rewinds the argument itself, since this iterator reads from it directly.
                mArg.reset();
            }
        };
    }

    @MustBeClosed
    private SkippingIterator<Solution> allResources(final Solution theSoln) {
        // mContextVar is passed along so the index can report each node's context for binding.
        final SkippingIterator<UnaryCount> filtered = IndexUtils.nodes(getReader(), mContexts, mFilter == ALWAYS_TRUE ? null : mFilter, mContextVar);
        return transform(filtered, theSoln);
    }

    /**
     * <p>Wraps the given {@link SkippingIterator}, converting {@link UnaryCount}s to
     * {@link Solution}s.</p>
     */
    @MustBeClosed
    private SkippingIterator<Solution> transform(final SkippingIterator<UnaryCount> theTriples, Solution solution) {
        // The inverse turns a Solution back into a UnaryCount, so skipTo targets and ordering
        // follow the index iterator's comparator.
        final Function<Solution, UnaryCount> aInverse = inverse();

        return SkippingIterators.transform(theTriples, solutionTransformer(solution), aInverse, getComparator(theTriples.comparator(), aInverse));
    }

    /**
     * Returns a function which takes a {@link UnaryCount} and converts it to a {@link Solution}
     */
    private Function<UnaryCount, Solution> solutionTransformer(Solution theSolution) {
        final int aVarName = mVar.getName();
        // A non-constant context variable is bound alongside the variable; a constant or absent
        // one leaves only the variable bound.
        if (mContextVar != null && !mContextVar.isConstant()) {
            // using Context Alias
            return solutionTransformer(theSolution, aVarName, mContextVar.getName());
        }
        else {
            // using constant Alias
            return solutionTransformer(theSolution, aVarName);
        }
    }

    private Function<UnaryCount, Solution> solutionTransformer(final Solution theSolution, final int aVarName) {
        return (final UnaryCount f) -> {
                // Overwrites and returns the same shared solution each time, so a previously
                // returned solution changes on the next call.
                theSolution.set(aVarName, f.getX());
                return theSolution;
            };
    }

    private Function<UnaryCount, Solution> solutionTransformer(final Solution theSolution,
                                                               final int aVarName,
                                                               final int aContextVarName) {
        return (final UnaryCount f) -> {
                theSolution.set(aVarName, f.getX());
                theSolution.set(aContextVarName, f.getContext());
                return theSolution;
            };
    }

    /**
     * Returns a function that transforms the given {@link Solution} to a {@link UnaryCount}
     */
    private Function<Solution, UnaryCount> inverse() {
        final int aVarName = mVar.getName();
        if (mContextVar != null && !mContextVar.isConstant()) {
            // named graph alias
            return inv(aVarName, mContextVar.getName());
        }
        else {
            // default graph
            return inv(aVarName);
        }
    }

    private Function<Solution, UnaryCount> inv(final int theVarName) {
        // Only the variable's value is taken from the solution; the count is fixed at 1 and the
        // context at -1L.
        return (t) -> UnaryCounts.create(t.get(theVarName), 1L, -1L);
    }

    private Function<Solution, UnaryCount> inv(final int theVarName, final int theContextVar) {
        return (t) -> UnaryCounts.create(t.get(theVarName), 1L, t.get(theContextVar));
    }

    private static Comparator<Solution> getComparator(final Comparator<UnaryCount> theCmp, final Function<Solution, UnaryCount> theInverse) {
        // Each comparison rebuilds two UnaryCounts through the inverse and compares them with the
        // index comparator.
        return (o1, o2) -> theCmp.compare(theInverse.apply(o1), theInverse.apply(o2));
    }
}
