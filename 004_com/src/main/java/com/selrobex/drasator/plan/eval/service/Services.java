/*
 * Builds ServiceRegistry instances and creates service queries whose service IRI comes from a
 * variable binding rather than a constant. At evaluation, VarServiceIterator pulls argument
 * solutions one at a time and reads the IRI bound to the service variable. It then resolves a
 * Service for that IRI, translates the body into a plan for that service and executes it. Each
 * result is joined back with the argument solution. Silent mode is passed through to translation
 * and also governs non-IRI bindings.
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
 * Useful utilities for creating services and creating {@link ServiceQuery} objects.
 */
public final class Services {

    private Services() {
        // Throwing here blocks instantiation even through reflection; the class only offers static
        // helpers.
        throw new AssertionError();
    }

    /**
     * Returns a new {@link ServiceRegistry} backed by the given services.
     *
     * @param theServices
     */
    public static ServiceRegistry of(Service... theServices) {
        // ImmutableSet.copyOf drops duplicate services and throws on a null element.
        return new DefaultServiceRegistry(ImmutableSet.copyOf(theServices));
    }

    /**
     * Returns a new {@link ServiceRegistry} backed by the given services.
     *
     * @param theServices
     */
    public static ServiceRegistry of(Iterable<? extends Service> theServices) {
        return new DefaultServiceRegistry(ImmutableSet.copyOf(theServices));
    }


    /**
     * Returns a new {@link ServiceRegistry} backed by a SPARQL service with an empty
     * password file.
     */
    public static ServiceRegistry of() {
        // The default registry has one SPARQL service with no stored credentials.
        return Services.of(new SPARQLService(PasswordFile.empty()));
    }

    /**
     * Creates a new "variable" service query, which resolves the service from the IRI
     * bound to the given variable.
     *
     * @param theServiceResolver
     * @param theServiceSignatureVar
     */
    public static ServiceQuery varServiceQuery(Function<IRI, Optional<Service>> theServiceResolver, PlanNode theBody, int theServiceSignatureVar) {
        return new VariableServiceQuery(theBody, theServiceResolver, theServiceSignatureVar);
    }

    private static class VariableServiceQuery extends LogicalServiceQuery {

        private final Function<IRI, Optional<Service>> mServiceResolver;

        private final int mServiceVar;

        VariableServiceQuery(PlanNode theBody, Function<IRI, Optional<Service>> theServiceResolver, int theServiceVar) {
            // There is no fixed service IRI, so serviceTerm is overridden below to return the
            // variable instead of null.
            super(null, null, theBody);
            mServiceResolver = theServiceResolver;
            mServiceVar = theServiceVar;
        }

        @Override
        public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
            // theArg must be non-null here, even though the base method allows null. The
            // iterator's constructor reads its variables, and every IRI comes from its solutions.
            return new VarServiceIterator(mServiceResolver, body(), mServiceVar, theArg, theContext, theVarInfo, false);
        }

        @Override
        public SolutionIterator evaluateSilent(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
            // Silence is not handled by the base try/catch. It is passed on to Service.translate,
            // and a non-IRI binding keeps its argument solution unjoined.
            return new VarServiceIterator(mServiceResolver, body(), mServiceVar, theArg, theContext, theVarInfo, true);
        }

        @Override
        public Set<Integer> getRequiredInputBindings() {
            // the only required input binding is the service IRI
            return Collections.singleton(mServiceVar);
        }

        @Override
        public QueryTerm serviceTerm() {
            // The service term is the variable, so plan code sees a service whose target is only
            // known per solution.
            return Expressions.variable(mServiceVar);
        }

        @Override
        public boolean isBodySparqlQuery() {
            return true;
        }

        @Override
        public boolean supportsJoinArgument() {
            // The join argument is not optional for this query, since the service IRI can only be
            // read from argument solutions.
            return true;
        }

        @Override
        public boolean preservesJoinArgumentOrdering() {
            // The argument is consumed in order, and all joined results for one argument solution
            // are emitted before the next is read.
            return true;
        }

        @Override
        public VariableServiceQuery replaceBody(PlanNode newBody)  {
            // The resolver and the service variable are kept; only the body changes.
            return new VariableServiceQuery(newBody, mServiceResolver, mServiceVar);
        }

        @Override
        public PlanNode toPhysicalQuery(IntFunction<String> variableName, boolean isSilent) {
            // The physical node wraps this same query. Choosing the concrete service is deferred
            // until evaluation, when the IRI is known.
            return PlanNodes.service().query(this).silent(isSilent).build();
        }

        @Override
        public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
            return new VariableServiceQueryBuilder().var(mServiceVar).resolver(mServiceResolver).body(body());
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
                // mBody is inherited from the parent builder and set by its body method.
                return new VariableServiceQuery(mBody, mServiceResolver, mServiceVar);
            }
        }
    }

    /**
     * An iterator for a ServiceQuery with a variable IRI at query evaluation time.
     */
    final private static class VarServiceIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {

        private final Function<IRI, Optional<Service>> mServiceResolver;

        private final PlanNode mBody;

        private final Integer mServiceVar;

        private final Operator mArg;

        private final ExecutionContext mContext;

        private final PlanVarInfo mVarInfo;

        private final boolean mIsSilent;

        /**
         * This holds the results of the service for the current argument solution. It stays null
         * until the first argument solution whose IRI resolves to a service.
         */
        private SolutionIterator<?> mCurrIterator;

        private final SolutionJoiner mJoiner;

        /**
         * The argument solution that every result from mCurrIterator is joined with.
         */
        private Solution mArgSoln;

        VarServiceIterator(Function<IRI, Optional<Service>> theServiceResolver, PlanNode aBody, Integer theServiceVar, Operator theArg, ExecutionContext theContext, PlanVarInfo theVarInfo, boolean theIsSilent) {
            mServiceResolver = theServiceResolver;
            mBody = aBody;
            mServiceVar = theServiceVar;
            mArg = theArg;
            mContext = theContext;
            mVarInfo = theVarInfo;
            mIsSilent = theIsSilent;
            // The joiner is built from the body's variables and the argument's variables, so the
            // joined solutions carry both.
            mJoiner = theContext.getSolutionFactory().createSolutionJoiner(mBody.getAllVars(), mArg.getVars());
            // This is paired with markReleased in close, so every iterator must be closed once.
            Disposables.markCreated(this);
        }

        @Override
        public SortType getSortType() {
            // return the upstream SortType if it is compatible with the service variable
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
                // The current service iterator is closed with this one, so an iteration that stops
                // early still releases the running service plan.
                mCurrIterator.close();
            }
        }

        private void initIteratorForService(Service svc, IRI serviceIri) {
            // The body is translated for the resolved service, with the silent flag. It is then
            // run against the active graph's query dataset using the same variable info.
            PlanNode planForService = svc.translate(serviceIri, mBody, mVarInfo::getName, mIsSilent);
            mCurrIterator = mContext.exec(Plan.create(
                planForService,
                mContext.getCachedActiveGraph().getQueryDataset(),
                mVarInfo
            ), true);
        }
        @Override
        protected Solution computeNext() {

            while (true) {

                // While the service has results, each one is joined with the current argument
                // solution. A null join, where bindings conflict, is skipped and the loop goes on.
                if (mCurrIterator != null && mCurrIterator.hasNext()) {
                    if (mCurrIterator != null && mCurrIterator.hasNext()) {
                        Solution svcSoln = (Solution) mCurrIterator.next();
                        Solution joinedSoln = mJoiner.join(svcSoln, mArgSoln);
                        if (joinedSoln != null) {
                            return joinedSoln;
                        }

                    }
                }
                else {

                    if (mCurrIterator != null) {
                        // The finished service iterator is closed before the next argument
                        // solution is read.
                        mCurrIterator.close();
                    }


                    if (!mArg.hasNext()) {
                        // The iteration ends only when the argument has no more solutions.
                        return endOfData();
                    }

                    mArgSoln = mArg.next();
                    // Solutions store dictionary IDs, so the binding is mapped back to a Value to
                    // test whether it is an IRI.
                    Value val = mContext.getMappings().getValue(mArgSoln.get(mServiceVar));

                    if (val instanceof IRI) {
                        IRI aServiceIri = (IRI)val;
                        // An empty Optional from the resolver starts no new service iterator for
                        // this argument solution.
                        mServiceResolver.apply(aServiceIri).ifPresent(svc -> initIteratorForService(svc, aServiceIri));
                    }
                    else {
                        // In silent mode a literal or other non-IRI binding gives one empty service
                        // solution, so the argument solution is kept; otherwise it aborts the whole
                        // iteration.
                        if (mIsSilent) {
                            mCurrIterator = SolutionIterator.of(mContext.getSolutionFactory().variables(Collections.emptySet()).newSolution());
                            continue;
                        }
                        // Outside silent mode, a single bad binding stops the whole iteration with
                        // this exception.
                        throw new IllegalArgumentException("Invalid value bound to service IRI: " + val);
                    }
                }
            }

        }
    }
}
