// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.query.Query
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.query.QueryAtom;

/**
 * A conjunctive query of the Pellet API: a body of query atoms.
 */
public interface Query {

    QueryAtom getBody();

    void setBody(QueryAtom theBody);

    /**
     * Adds a graph to the dataset the query is answered over (its default graph is their merge); with none, the
     * query is answered over the default dataset.
     */
    void addGraphURI(String theGraph);

    java.util.List<String> getGraphURIs();
}
