/*
 * Base for extractors that turn a document's text into entity resources attached to the document's
 * IRI. Subclasses run parser on the text to get a Document, pass it to the mentionExtractor hook
 * to get mention spans, and hand each mention to addEntity. The parser is cached on the instance
 * and shared by every later call; the mention extractor is built anew on each call.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.util.ModelBuilder;
import com.selrobex.common.openrdf.util.ResourceBuilder;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.StardocsOptions;
import com.selrobex.drasator.docs.StardocsVocabulary;
import com.selrobex.drasator.docs.db.ConnectableStardocsConnection;
import com.selrobex.drasator.docs.extraction.tika.TextProvidingRDFExtractor;
import com.selrobex.drasator.docs.nlp.DocumentParser;
import com.selrobex.drasator.docs.nlp.MentionExtractor;

import java.io.IOException;
import java.util.UUID;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.vocabulary.DCTERMS;
import org.openrdf.model.vocabulary.RDFS;

public abstract class EntityExtractor extends TextProvidingRDFExtractor {

    private DocumentParser mParser;


    /**
     * The parser is built on the first call and reused afterwards, so the NLP model option is read
     * from the first connection only. The connection must be viewable as
     * ConnectableStardocsConnection, or a DrasatorException is thrown.
     */
    protected DocumentParser parser(DatabaseConnection theConnection) throws IOException {
        if (mParser == null) {
            // The NLP_MODELS option in these connection properties picks the models the parser
            // loads.
            Options aOptions = theConnection.as(ConnectableStardocsConnection.class)
                    .orElseThrow(() -> new DrasatorException("BITES not enabled"))
                    .getConnectionProperties();

            mParser = OpenNLPDocumentParser.from(aOptions.get(StardocsOptions.NLP_MODELS));
        }
        return mParser;
    }

    /**
     * The connection is ignored here, but overriding methods may use it.
     */
    protected MentionExtractor mentionExtractor(DatabaseConnection theConnection) {
        return new NERMentionExtractor();
    }

    protected Resource addEntity(Model theModel, IRI theDocIRI, String theMention, IRI... theLinkedResources) {
        // Each call mints a new entity IRI from a random UUID, so adding the same mention twice
        // yields two separate entity resources and callers must remove duplicates themselves.
        ResourceBuilder aBuilder = new ModelBuilder().iri(StardocsVocabulary.ontology().term("entity:" + UUID.randomUUID()))
                .addProperty(RDFS.LABEL, theMention)
                .addProperty(DCTERMS.CREATOR, getClass().getName());
        // Each linked IRI becomes one references statement; with none given the entity has only
        // its label and the creator class name.
        for (IRI aIRI : theLinkedResources) {
            aBuilder.addProperty(DCTERMS.REFERENCES, aIRI);
        }
        // The document gets a hasEntity link to the entity, and then the entity's own statements
        // are copied into the caller's model.
        theModel.add(theDocIRI, StardocsVocabulary.ontology().hasEntity, aBuilder.getResource());
        theModel.addAll(aBuilder.model());

        return aBuilder.getResource();
    }
}
