/*
 * Contract for the repository handlers. It covers SPARQL graph, tuple and ask queries that return
 * strings serialized in a MIME type, statement insertion and removal, prefix-mapping lookup, QName
 * expansion and shutdown. AbstractRepositoryHandler implements it for the concrete handlers.
 */
package com.selrobex.annex.repository;

import com.selrobex.common.util.PrefixMapping;

import java.io.IOException;

import org.openrdf.model.Statement;
import org.openrdf.query.Dataset;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.UnsupportedQueryResultFormatException;
import org.openrdf.repository.RepositoryException;

public interface RepositoryHandler {

    public boolean isConnected();

    public String queryGraph(String theQuery, String theMIMEType, PrefixMapping theMapping) throws RepositoryException, MalformedQueryException, QueryEvaluationException, IOException;

    public String queryTuples(String theQuery, Dataset theDataset, String theMIMEType) throws RepositoryException, MalformedQueryException, QueryEvaluationException, TupleQueryResultHandlerException, UnsupportedQueryResultFormatException, IOException;

    public String queryAsk(String theQuery) throws RepositoryException, QueryEvaluationException, MalformedQueryException;

    public void insertStatements(Iterable<? extends Statement> theStatementIterator) throws RepositoryException ;

    public void removeStatements(Iterable<? extends Statement> theStatementIterator) throws RepositoryException ;

    public PrefixMapping getPrefixMapping() throws Exception;

    /**
     * AbstractRepositoryHandler returns the QName unchanged when it cannot be expanded.
     */
    public String expandURI(String theQName);

    /**
     * AbstractRepositoryHandler clears its repository here, so this is the last call on a handler.
     */
    public void shutDown();

}
