/*
 * Answers reasoning questions about a wrapped connection by issuing queries and explanation
 * requests against that same connection. The satisfiability and listing methods build SPARQL text
 * with ReasoningAPIUtils and run it through this connection's ask or select. The listing methods
 * then collect the IRI bindings of a single named variable. Each explain variant hands its request
 * to a single explain overload, and isConsistent() delegates to its context-taking overload, which
 * subclasses implement.
 */
package com.selrobex.drasator.api.reasoning;

import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.reasoning.DrasatorExplainer;

import java.util.Collection;

import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.google.common.collect.ImmutableList;

public abstract class AbstractReasoningConnection extends DelegatingConnection implements ReasoningConnection {

	public AbstractReasoningConnection(final Connection theConnection) {
		super(theConnection);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final DrasatorExplainer explain(final Statement theStmt) {
		// The statement is wrapped in a one-element list, so single-statement explanations take
		// the same axiom-based path as general ones.
		return explain(Axioms.fromStatements(ImmutableList.of(theStmt)));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final DrasatorExplainer explainInconsistency() {
		return explain(DrasatorExplainer.INCONSISTENCY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isSatisfiable(final IRI theClass) throws DrasatorException {
		// The ask query tests whether the class is a subclass of owl:Nothing, so a true answer
		// means unsatisfiable. For example, an entailed "A subClassOf Nothing" makes ask true and
		// this method return false.
		return !ask(ReasoningAPIUtils.getSatisfiabilityQuery(theClass)).execute();
	}

	/**
     * {@inheritDoc}
	 */
    @Override
    public final Collection<IRI> getClasses() throws DrasatorException {
        // The variable name given to the query builder must match the one given to
        // toURICollection, otherwise no bindings are collected. Bindings that are not IRIs are
        // dropped.
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllClassesQuery("class")), "class");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Collection<IRI> getUnsatisfiableClasses() throws DrasatorException {
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllUnsatisfiableClassesQuery("class")), "class");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Collection<IRI> getObjectProperties() throws DrasatorException {
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllObjectPropertiesQuery("property")), "property");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Collection<IRI> getDataProperties() throws DrasatorException {
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllDataPropertiesQuery("property")), "property");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaManager getSchemaManager() {
        // A new manager bound to this connection is created on every call.
        return new DefaultSchemaManager(this);
    }

    @Override
    public final boolean isConsistent() throws DrasatorException {
        // Consistency of the whole database is checked over all contexts.
        return isConsistent(ContextSets.ALL);
    }
}
