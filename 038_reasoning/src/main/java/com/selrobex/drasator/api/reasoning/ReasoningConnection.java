package com.selrobex.drasator.api.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.reasoning.DrasatorExplainer;

import java.util.Collection;

import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

/**
 * <p>API for reasoning with Drasator</p>
 *
 */
public interface ReasoningConnection extends Connection {

    /**
     * Returns true if the entire database is consistent.
     *
     * @return              true if consistent
     * @throws DrasatorException something went wrong
     */
    boolean isConsistent() throws DrasatorException;

    /**
     * Returns true if the provided set of contexts are consistent with one another.
     *
     * @param theContexts the contexts
     * @return            true if consistent
     * @throws DrasatorException something went wrong
     */
    boolean isConsistent(final Collection<IRI> theContexts) throws DrasatorException;

    /**
     * Returns true if the class is satisfiable (satisfiability is relative to no contextual information).
     *
     * @param theClass      the class
     * @return              true if satisfiable
     * @throws DrasatorException something went wrong
     */
    boolean isSatisfiable(final IRI theClass) throws DrasatorException;

    /**
     * Returns the set of all classes in the database.
     *
     * @return              a set containing the URIs representing all the classes in the database
     * @throws DrasatorException something went wrong
     */
    Collection<IRI> getClasses() throws DrasatorException;

    /**
     * Returns the set of all unsatisfiable classes in the database.
     *
     * @return              a set containing the URIs representing all the unsatisfiable classes in the database
     * @throws DrasatorException something went wrong
     */
    Collection<IRI> getUnsatisfiableClasses() throws DrasatorException;

    /**
     * Returns the set of all object properties in the database.
     *
     * @return              a set containing the URIs representing all the object properties in the database
     * @throws DrasatorException something went wrong
     */
    Collection<IRI> getObjectProperties() throws DrasatorException;

    /**
     * Returns the set of all data properties in the database.
     *
     * @return              a set containing the URIs representing all the data properties in the database
     * @throws DrasatorException something went wrong
     */
    Collection<IRI> getDataProperties() throws DrasatorException;

    /**
     * Explain why the statement holds. The explanation depends on both
     * the reasoner and the explainer in use.
     *
     * @param theStmt the statement
     * @return        the explanation
     */
    DrasatorExplainer explain(final Statement theStmt);

    /**
     * Explain why the expression holds. The explanation depends on both
     * the reasoner and the explainer in use.
     *
     * @param theExpr the expression to explain
     * @return        the explanation
     */
    DrasatorExplainer explain(final Axiom theExpr);

    /**
     * Explain why the schema is inconsistent with reference to the explainer in use
     *
     * @return    the consistency explanation
     */
    DrasatorExplainer explainInconsistency();

    /**
     * Export the schema of the current connection
     *
     * @return    the schema
     */
    Iterable<Statement> exportSchema() throws DrasatorException;

    /**
     * The manager of the database's reasoning schemas (named sets of schema graphs).
     */
    SchemaManager getSchemaManager();
}
