// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.query.QueryEngine
package com.clarkparsia.pellet.api.query;

/**
 * Answers queries over a knowledge base.
 */
public interface QueryEngine {

    ResultSet execute(Query theQuery);
}
