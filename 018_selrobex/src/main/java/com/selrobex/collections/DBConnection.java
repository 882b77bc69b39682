package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.drasator.DrasatorCursor;

import java.util.List;
import java.util.Map;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;

/**
 * Connection to a Drasator database which contains property graphs: documents are triples with one
 * or more human-readable aliases for their properties (predicates).
 */

public interface DBConnection {

    /**
     * The meaning of an empty theContexts differs by method. queryProperty and existsSubject
     * search every graph, while insert, upsert and update methods target only the default graph.
     */
    boolean isOpen();
    /**
     * Close this open {@code Connection}.
     */
    public void close() throws CollectionsException;

    /**
     * This is separate from close(). Both declare CollectionsException.
     */
    public void closeOpenConnections() throws CollectionsException;

    /**
     * Return a sequence of {@link DrasatorCursor} of {@link BindingSet}'s for SELECT or ASK SPARQL queries
     *
     * @param theQuery a SELECT or ASK SPARQL {@link String}
     *
     * @return a {@link DrasatorCursor} over the {@link TupleQueryResult}
     *
     */
    public DrasatorCursor<TupleQueryResult, BindingSet> executeTupleQuery(String theQuery) throws CollectionsException;

    /**
     * Query for triples containing the predicate from given subject, in any specified graphs. If empty,
     * search in default and named graph
     *
     * @param theSubject   the subject of the triples
     * @param theProperty  the predicate of the triples
     * @param theContexts  any named graphs; search for triples in all graphs if empty
     *
     * @return all statements for this subject and property
     *
     */
    public List<Statement> queryProperty(IRI theSubject, IRI theProperty, Resource... theContexts) throws CollectionsException;

    /**
     * Insert statement with given subject into supplied graphs. Inserts
     * into default graph if empty
     *
     * @param theSubject   the subject of the triples
     * @param theProperty  the predicate of the triples
     * @param theObject    the object of the triples
     * @param theContexts  any named graphs to insert into
     *
     */
    public void insertProperty(Resource theSubject, IRI theProperty, Value theObject, Resource... theContexts) throws CollectionsException;

    /**
     * The statement carries its own subject, predicate, object and context, so there is no
     * theContexts argument.
     */
    public void insertProperty(Statement theStatement) throws CollectionsException;

    /**
     * Insert statement with given subject into supplied graphs. Inserts
     * into default graph if empty
     *
     * @param theProperties the statements being inserted
     * @param theContexts   any named graphs to insert into
     *
     */
    public void insertProperties(List<Statement> theProperties, Resource... theContexts) throws CollectionsException;

    /**
     * Upsert ("update or insert") statement with given subject and value into supplied graphs. Upsert
     * into default graph if empty
     *
     * @param theSubject the subject of the triples
     * @param theProperty  the predicate of the triples
     * @param theObject    the object of the triples
     * @param theContexts  any named graphs to upsert into
     *
     */

    public void upsertProperty(IRI theSubject, IRI theProperty, Value theObject, Resource... theContexts) throws CollectionsException;

    /**
     * Update a statement with given subject and value in supplied graphs. Update
     * default graph if empty
     *
     * @param theSubject   the subject of the triples
     * @param theProperty  the predicate of the triples
     * @param theValue     the new value of the triples
     * @param theContexts  any named graphs with which to update
     *
     */
    public void updateProperty(IRI theSubject, IRI theProperty, Value theValue, Resource... theContexts) throws CollectionsException;

    /**
     * This is the bulk counterpart of updateProperty, with each subject, predicate and new value
     * taken from a Statement.
     */
    public void updateProperties(List<Statement> propertyStatements, Resource... theContexts) throws CollectionsException;

    /**
     * Remove one or more triples from this database with the same subject and predicate
     *
     * @param theSubject    the subject of the triples
     * @param theProperty   the predicate of the triples
     * @param theContexts   any named graphs from which to remove triples
     *
     */
    public void removeProperty(IRI theSubject, IRI theProperty, Resource... theContexts) throws CollectionsException;

    /**
     * Delete the supplied subjects in the supplied contexts
     *
     * @param theSubjects   the subject of the triples
     * @param theContexts   any named graphs from which to remove triples
     *
     */
    public void removeSubjects(List<IRI> theSubjects, Resource... theContexts) throws CollectionsException;

    /**
     * Does this subject exist in the supplied contexts
     *
     * @param theSubject   the subject of the triples
     * @param theContexts   the named graphs to look for the subject or all
     *                      graphs if empty
     *
     * @return true if at least one triple with this subject exists, else false
     */
    public boolean existsSubject(IRI theSubject, Resource... theContexts) throws CollectionsException;

    /**
     * Remove all triples from named graphs
     *
     * @param theContexts the named graphs to empty
     */
    public void removeAllFrom(Resource... theContexts) throws CollectionsException;

    /**
     * Remove all triples entirely from this database
     */
    public void removeAll() throws CollectionsException;

    /**
     * This is a prefix-to-namespace map, the same shape DB.setContext accepts.
     */
    public Map<String, String > getNamespaces() throws CollectionsException;
}
