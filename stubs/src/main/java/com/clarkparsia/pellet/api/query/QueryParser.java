// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.query.QueryParser
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;

/**
 * Parses queries over the entities of a knowledge base.
 */
public interface QueryParser {

    Query parse(String theQuery, KnowledgeBase theKB);

    SelectQuery parseSelect(String theQuery, KnowledgeBase theKB);
}
