package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.drasator.index.IndexConnection;
import com.drasator.stark.IRI;

import java.util.Collection;

/**
 * Reasoner provides an abstract view over a schema graph and associated
 * reasoning operations.
 */
public interface Reasoner extends AutoCloseable {

    /**
     * Unlike the connection-level check, this takes no active graphs.
     */
    boolean isConsistent();

    ReasonerConnection openConnection(IndexConnection theIndexConnection) throws ReasoningException;

    KnowledgeBase getSchema();

    String getSchemaName();

    Collection<IRI> getSchemaGraphs();

    void markDirty();

    /**
     * Narrows AutoCloseable.close so callers need not handle a checked exception.
     */
    void close();
}
