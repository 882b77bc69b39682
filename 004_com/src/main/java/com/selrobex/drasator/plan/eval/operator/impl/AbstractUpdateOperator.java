/*
 * Base for update operators, which run against a transactional connection and produce results only
 * through computeNext. A query factory is built once from the connection and memory context at
 * construction. Skipping and resetting throw UnsupportedOperationException, and no variables are
 * exposed, so update operators cannot feed variable-binding joins.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.UpdateOperator;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.QueryFactory;
import com.drasator.stark.Resource;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

abstract class AbstractUpdateOperator extends AbstractOperator implements UpdateOperator {

    protected final QueryFactory mQueryFactory;

    AbstractUpdateOperator(ExecutionContext theConn) {
        super(theConn, SortType.UNSORTED);
        // Uses the overriding getConnection below, so construction fails with a ClassCastException
        // when the context's connection is not transactional.
        mQueryFactory = new DefaultQueryFactory(getConnection(), theConn.getMemoryContext());
    }

    @Override
    protected TransactionalConnectableConnection getConnection() {
        return (TransactionalConnectableConnection) super.getConnection();
    }

    TransactionalConnectableConnection getConnectionToIndex() throws OperatorException {
        // An empty result from as() is turned into an OperatorException naming the missing
        // writable connection.
        return getConnection().as(TransactionalConnectableConnection.class).orElseThrow(() -> new OperatorException("Could not perform update, a writable connection to the index is required, but was not found."));
    }

    protected StatementSource export(final Resource ... theNamedGraphs) {
        // When the connection offers no export, an empty statement source is returned so callers
        // need no empty check.
        return mExecutionContext.getConnection().export(Arrays.asList(theNamedGraphs))
                                             .orElse(StatementSources.empty());
    }

    @Override
    protected abstract Solution computeNext() throws OperatorException;

    @Override
    protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
        throw new UnsupportedOperationException("Update operations cannot skip");
    }

    @Override
    protected void performReset() throws OperatorException {
        throw new UnsupportedOperationException("Update operations cannot be reset");
    }

    @Override
    public Set<Integer> getVars() {
        return Collections.emptySet();
    }
}
