/*
 * Builds service registries and a service query whose target service is not fixed but read from a
 * variable in each input solution. VariableServiceQuery is a logical query whose physical form is
 * a service node wrapping the query itself. Evaluating it creates a VarServiceIterator. For each
 * argument solution, that iterator reads the IRI bound to the service variable and resolves it to
 * a Service. The service translates the body into a plan, which is optimized and run as a child.
 * Each child row is joined with the argument row, and a row is emitted only when the join
 * succeeds.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.security.PasswordFile;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Utilities for creating service implementations.
 */
public final class Services {

    private Services() {
        // Throwing here blocks instantiation even through reflection, since the class only offers
        // static methods.
        throw new AssertionError();
    }

    /**
     * Creates a service registry containing the given {@code theServices}.
     */
    public static ServiceRegistry of(Service... theServices) {
        // ImmutableSet.copyOf drops duplicate services and rejects null elements with a
        // NullPointerException.
        return new DefaultServiceRegistry(ImmutableSet.copyOf(theServices));
    }

    public static ServiceRegistry of(Iterable<? extends Service> theServices) {
        return new DefaultServiceRegistry(ImmutableSet.copyOf(theServices));
    }
    public static ServiceRegistry of() {
        // The default registry holds a single SPARQLService built with an empty password file.
        return of(new SPARQLService(PasswordFile.empty()));
    }

    /**
     * Create a service query for the given body and service variable.
     *
     * @param theServiceResolver a function for resolving service names to services
     * @param theBody the service body plan
     * @param theServiceVar the variable containing the name of the service
     * @return a service query which can be used to evaluate SERVICE queries
     */
    public static ServiceQuery varServiceQuery(Function<IRI, Optional<Service>> theServiceResolver, PlanNode theBody, int theServiceVar) {
        return new VariableServiceQuery(theBody, theServiceResolver, theServiceVar);
    }

    private static class VariableServiceQuery extends LogicalServiceQuery {

        private final Function<IRI, Optional<Service>> mServiceResolver;
        private final int mServiceVar;

        VariableServiceQuery(PlanNode theBody, Function<IRI, Optional<Service>> theServiceResolver, int theServiceVar) {
            // The two leading parent arguments are null because no service is fixed here. The
            // target is taken from mServiceVar for each argument solution.
            super(null, null, theBody);
            mServiceResolver = theServiceResolver;
            mServiceVar = theServiceVar;
        }

        @Override
        public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
            // Differs from evaluateSilent only in the silent flag passed to the iterator, which
            // reaches Service.translate for each call.
            return new VarServiceIterator(mServiceResolver, body(), mServiceVar,
                                          theArg, theContext, theVarInfo, false);
        }

        @Override
        public SolutionIterator evaluateSilent(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
            return new VarServiceIterator(mServiceResolver, body(), mServiceVar,
                                          theArg, theContext, theVarInfo, true);
        }

        @Override
        public Set<Integer> getRequiredInputBindings() {
            // The service variable must be bound by the input, because the iterator reads the
            // service IRI from every argument solution.
            return Collections.singleton(mServiceVar);
        }

        @Override
        public QueryTerm serviceTerm() {
            return Expressions.variable(mServiceVar);
        }

        @Override
        public boolean isBodySparqlQuery() {
            return true;
        }


        @Override
        public boolean supportsJoinArgument() {
            // The join argument is consumed one solution at a time, and all results for that
            // solution are emitted before the next one is pulled. This is why ordering is
            // preserved.
            return true;
        }

        @Override
        public boolean preservesJoinArgumentOrdering() {
            return true;
        }

        @Override
        public VariableServiceQuery replaceBody(PlanNode newBody) {
            return new VariableServiceQuery(newBody, mServiceResolver, mServiceVar);
        }

        @Override
        public PlanNode toPhysicalQuery(ExecutionContext execCxt, IntFunction<String> varNames, Function<String, Integer> varAllocator, boolean silent) {
            // Keeps this logical query inside a plain service node. The concrete service is only
            // chosen at evaluation time, once the IRI bound to the variable is known.
            return PlanNodes.service().query(this).silent(silent).build();
        }

        @Override
        public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
            // The returned builder recreates a VariableServiceQuery with the same variable and
            // resolver. Calling body on it lets the body be swapped.
            return new VariableServiceQueryBuilder()
                .var(mServiceVar)
                .resolver(mServiceResolver)
                .body(body());
        }

        private static class VariableServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {
            private Function<IRI, Optional<Service>> mServiceResolver;
            private int mServiceVar;

            VariableServiceQueryBuilder resolver(Function<IRI, Optional<Service>> theServiceResolver) {
                mServiceResolver = theServiceResolver;
                return this;
            }

            public VariableServiceQueryBuilder var(int theServiceVar) {
                mServiceVar = theServiceVar;
                return this;
            }

            @Override
            public LogicalServiceQuery build() {
                // mBody comes from the parent builder's body setter. Resolver and variable default
                // to null and 0 if their setters were never called.
                return new VariableServiceQuery(mBody, mServiceResolver, mServiceVar);
            }
        }
    }

    private static final class VarServiceIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {

        private final Function<IRI, Optional<Service>> mServiceResolver;
        private final PlanNode mBody;
        private final Integer mServiceVar;
        private final Operator mArg;
        private final ExecutionContext mContext;
        private final PlanVarInfo mVarInfo;
        private final boolean mIsSilent;
        /**
         * Child iterator for the current argument solution. It is null until a service is first
         * resolved and is replaced whenever a new argument solution starts a child plan.
         */
        private SolutionIterator<?> mCurrIterator;
        private final SolutionJoiner mJoiner;
        /**
         * The argument solution being expanded. Every row from mCurrIterator is joined against it.
         */
        private Solution mArgSoln;

        VarServiceIterator(Function<IRI, Optional<Service>> theServiceResolver,
                           PlanNode theBody,
                           Integer theServiceVar,
                           Operator theArg,
                           ExecutionContext theContext,
                           PlanVarInfo theVarInfo,
                           boolean theIsSilent) {
            mServiceResolver  = theServiceResolver;
            mBody = theBody;
            mServiceVar = theServiceVar;
            mArg  = theArg;
            mContext = theContext;
            mVarInfo = theVarInfo;
            mIsSilent = theIsSilent;
            // Set up once from the body's variables and the argument's variables. It is used for
            // every join in computeNext.
            mJoiner = theContext.getSolutionFactory().createSolutionJoiner(mBody.getAllVars(),
                                                                          mArg.getVars());
            // Paired with markReleased in close, so the Disposables bookkeeping can track that
            // each iterator was released.
            Disposables.markCreated(this);
        }

        @Override
        public SortType getSortType() {
            // Output follows argument order (see preservesJoinArgumentOrdering), so the argument's
            // sort type is reported when it is compatible with the service variable. Otherwise the
            // output is unsorted.
            if (mArg.getSortType().isCompatible(mServiceVar)) {
                return mArg.getSortType();
            }
            else {
                return SortType.UNSORTED;
            }
        }

        @Override
        public void close() throws RuntimeException {
            Disposables.markReleased(this);
            if (mCurrIterator != null) {
                mCurrIterator.close();
            }
        }

        private void initIteratorForService(Service svc, IRI serviceIri) {
            // Each service call gets a fresh builder derived from the query's var info. Variables
            // that one translation allocates are not seen by the next.
            final PlanVarInfo.Builder varInfo = PlanVarInfo.builder(mVarInfo);
            PlanNode planForService = svc.translate(mContext,
                                                    serviceIri,
                                                    mBody,
                                                    varInfo::getName,
                                                    varInfo::addVar,
                                                    mIsSilent);
            // The translated plan runs against the query dataset of the cached active graph, using
            // the var info that includes any newly allocated variables.
            mCurrIterator = mContext.optimizeAndExecuteChild(
                Plan.create(planForService,
                            mContext.getCachedActiveGraph().getQueryDataset(),
                            varInfo.build()));
            
        }

        @Override
        protected Solution computeNext() {
            while (true) {
                // Once the child is absent or exhausted, it is closed and the next argument
                // solution is pulled to start a new child.
                if (mCurrIterator == null || !mCurrIterator.hasNext()) {
                    if (mCurrIterator != null) {
                        mCurrIterator.close();
                    }
                    if (mArg.hasNext()) {
                        mArgSoln = mArg.next();
                        // The argument solution holds a dictionary ID, which is mapped back to a
                        // Value to check whether it is an IRI.
                        final Value val = mContext.getMappings().getValue(mArgSoln.get(mServiceVar));                        
                        if (val instanceof IRI) {
                            IRI aServiceIri = (IRI) val;
                            // When the resolver returns no service for the IRI, no child plan is
                            // started for this argument solution.
                            mServiceResolver.apply(aServiceIri).ifPresent(svc -> {
                                initIteratorForService(svc, aServiceIri);
                            });
                        }
                        else {
                            // A bound value that is not an IRI throws here whether or not the
                            // query is silent.
                            throw new IllegalArgumentException("Invalid value bound to service IRI: " + val);
                        }
                    }
                    else {
                        // The whole iterator ends only when the argument has no more solutions.
                        return endOfData();
                    }
                }
                if (mCurrIterator != null && mCurrIterator.hasNext()) {
                    Solution svcSoln = (Solution) mCurrIterator.next();
                    // A null join result means the service row and the argument row are
                    // incompatible. The loop then tries the next row instead of returning.
                    Solution joinedSoln = mJoiner.join(svcSoln, mArgSoln);
                    if (joinedSoln != null) {
                        return joinedSoln;
                    }
                }
            }
        }
    }
}
