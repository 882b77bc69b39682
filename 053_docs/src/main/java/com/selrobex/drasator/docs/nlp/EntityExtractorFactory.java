/*
 * Describes factories that build entity extractors over a connection, each keyed by an IRI for
 * registry lookup.
 */
package com.selrobex.drasator.docs.nlp;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.drasator.stark.IRI;

import java.io.IOException;

public interface EntityExtractorFactory<T extends Spans> {

    String name();

    IRI getExtractorIRI();

    EntityExtractor<T> create(Connection conn, PlanNode theBody) throws IOException;

    /**
     * Builds with an empty plan node as the body.
     */
    default EntityExtractor<T> create(Connection conn) throws IOException {
        return create(conn, PlanNodes.empty());
    }
}
