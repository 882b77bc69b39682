package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.reasoning.api.ReasoningType;

/**
 * <p>The interface to a reasoner for performing knowledge base checks and materialization.  Connections to it are
 * opened over an {@link IndexConnection}.
 * </p>
 */
public interface Reasoner {
	/**
	 * The boxed return type allows null as well as true and false.
	 */
	Boolean isConsistent();

    ReasoningType getReasoningType();

    /**
     * ReasonerGroup opens one connection per reasoner over a shared index connection.
     */
    ReasonerConnection openConnection(IndexConnection theConn) throws ReasoningException;

    KnowledgeBase getSchema();

    void markDirty();

    void close();
}
