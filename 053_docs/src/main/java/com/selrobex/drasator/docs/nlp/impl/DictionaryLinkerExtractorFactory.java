/*
 * Registers the dictionary linker under the BitesVocabulary.Dictionary IRI, so the registry scan
 * can create it.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.BitesVocabulary;
import com.selrobex.drasator.docs.nlp.EntityExtractor;
import com.selrobex.drasator.docs.nlp.EntityExtractorFactory;
import com.selrobex.drasator.docs.nlp.Spans;
import com.selrobex.drasator.plan.PlanNode;
import com.drasator.stark.IRI;

import java.io.IOException;

public class DictionaryLinkerExtractorFactory implements EntityExtractorFactory<Spans> {

    /**
     * Shared by name() and visible to the rest of the package.
     */
    static final String NAME = "DictionaryLinker";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public IRI getExtractorIRI() {
        return BitesVocabulary.Dictionary;
    }

    @Override
    public EntityExtractor<Spans> create(Connection conn, PlanNode theBody) throws IOException {
        // The plan body is not used; each call asks DictionaryLinker for its default instance on
        // the connection.
        return DictionaryLinker.getDefault(conn);
    }
}
