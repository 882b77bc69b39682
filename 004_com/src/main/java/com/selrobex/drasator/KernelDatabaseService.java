package com.selrobex.drasator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.impl.NoTransactionIndexConnection;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.BatchingJoinArgServiceQuery;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ResultsToSolutionIterator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.SingleQueryService;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Set;
import java.util.function.UnaryOperator;

import org.apache.shiro.SecurityUtils;

/**
 * Evaluates {@code SERVICE} expressions for other {@code db://} endpoints.
 */
public final class KernelDatabaseService extends SingleQueryService {

    public static final String SCHEME = "db://";
    /**
     * Resolved through get() at each connect, not at construction.
     */
    private final Provider<Kernel> mKernel;
    private final Index mSystemIndex;

    @Inject
    public KernelDatabaseService(@Named("system.index") Provider<Index> theIndexProvider,
                         Provider<Kernel> theKernel) {
        // Unlike the kernel, the system index is fetched once, when the service is built.
        mSystemIndex = theIndexProvider.get();
        mKernel = theKernel;
    }
    
    @Override
    public boolean canEvaluate(IRI theIRI) {
        return theIRI.toString().startsWith(SCHEME);
    }
    
    @Override
    public boolean answersSparqlQueries() {
        return true;
    }
    
    @Override
    public ServiceQuery createQuery(IRI theServiceResource, PlanNode theBody) {
        return new KernelDatabaseServiceQuery(theServiceResource, theBody);
    }
    
    private class KernelDatabaseServiceQuery extends BatchingJoinArgServiceQuery {
        
        private final IRI mIRI;
        
        KernelDatabaseServiceQuery(IRI theIRI, PlanNode theBody) {
            super(theIRI, theBody);
            mIRI = theIRI;
        }
        
        @Override
        public boolean isBodySparqlQuery() {
            return true;
        }
        
        @Override
        public Cardinality estimateCardinality(Costs.CostingContext theCostingContext) {
            return super.estimateCardinality(theCostingContext);
        }
        
        @Override
        protected SolutionIterator<Solution> evaluateBatch(ExecutionContext theContext,
                                                           PlanVarInfo theVarInfo) {
            String aDb = mIRI.toString().substring(SCHEME.length());
            ConnectableConnection aConnection = null;
            try {
                aConnection = connect(aDb);
				//If the the connection is a queryfactory we can just use it, otherwise create one
				QueryFactory aQueryFactory = (aConnection instanceof QueryFactory) ? (QueryFactory) aConnection : (new DefaultQueryFactory(aConnection));
                SelectQueryResult aResult = aQueryFactory.select(SPARQLRenderer.renderSelect(body(), theVarInfo, true), "http://api.drasator.com/").execute();
                // The connection must stay open while results are read, so it is handed to the
                // iterator, which closes it when the iterator is closed.
                return new ConnectionCloseSolutionIterator(theContext, aResult, theVarInfo, body().getAllVars(), aConnection);
            }
            catch (Exception e) {
                // No iterator owns the connection yet, so it is closed here; an error while
                // closing is attached to e as a suppressed exception.
                if (aConnection != null) {
                    AutoCloser.closeSuppressedBy(e, aConnection);
                }
                // An OperatorException passes through unchanged and any other exception is
                // wrapped, so callers only ever see OperatorException.
                Throwables.throwIfInstanceOf(e, OperatorException.class);

                throw new OperatorException(e);
            }
        }

        @Override
        public boolean isClosed() {
            // never reported as closed
            return false;
        }

        @Override
        public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
            return new KernelDatabaseServiceQueryBuilder().serviceTerm(serviceTerm()).body(body());
        }
    }
    
    private class KernelDatabaseServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {

        @Override
        public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary theDictionary,
                                                            UnaryOperator<Constant> theVisitor,
                                                            boolean theNoUpdate) {
            // The body is rewritten with true as the last argument whatever theNoUpdate is.
            return serviceTerm(theVisitor.apply((Constant) mServiceTerm)).body(replaceBodyConstants(theDictionary, theVisitor, true));
        }

        @Override
        public KernelDatabaseServiceQuery build() {
            // Casts the term's value to IRI, so a replacement that turns the service term into a
            // non-IRI constant fails here.
            return new KernelDatabaseServiceQuery((IRI) mServiceTerm.getValue().value(), mBody);
        }
    }
    
    private ConnectableConnection connect(String theDb) throws IndexException {
        // Exact, case-sensitive match: only the name "system" takes this path.
        if ("system".equals(theDb)) {
            String aUser = ShiroUtils.getAuthenticatedUsername();
            // only super users can query the system db
            if (!mKernel.get().getUserManager().isSuperUser(aUser)) {
                throw new DrasatorAuthorizationException("Only super users are allowed to query the system database");
            }
            // Opened without going through the kernel, so the kernel's per-database permission
            // checks are not run; the super-user check above is the only gate.
            return ConnectableIndex.of(new NoTransactionIndexConnection(mSystemIndex.openConnection()));
        }
        else {
            // Runs as the current subject, wrapped by withoutLogout. Per Kernel's default
            // getConnection it joins no transaction, uses Schemas.NULL (false) for reasoning and
            // requires read permission (true).
            return (ConnectableConnection) ShiroUtils.executeAs(ShiroUtils.withoutLogout(SecurityUtils.getSubject()),
                                                                () -> mKernel.get().getConnection(theDb, Kernel.NO_TX, false, true));
        }
    }

    private final static class ConnectionCloseSolutionIterator extends ResultsToSolutionIterator {

        private final AutoCloseable mConn;

        ConnectionCloseSolutionIterator(ExecutionContext theExecutionContext, SelectQueryResult theResult, PlanVarInfo theVarInfo, Set<Integer> theVars, AutoCloseable theConn) {
            super(theExecutionContext, theResult, theVarInfo, theVars);
            mConn = theConn;
        }

        @Override
        public void close() throws OperatorException {
            // The results are closed before the connection. A failure while closing the connection
            // is rethrown as an OperatorException.
            super.close();
            try {
                mConn.close();
            } catch (Exception ex) {
                throw new OperatorException(ex);
            }
        }
    }

    
}
