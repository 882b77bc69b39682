/*
 * Turns a document's text into RDF statements about the entities mentioned in it. A subclass
 * supplies the extractor, and extractFromText runs it over the text. Each span it finds goes
 * through addEntity, which builds a mention resource and ties it to the document with a hasEntity
 * statement. All statements go into one hash set, which is returned as an in-memory statement
 * source. A mention's IRI is a hash of its text and NER tag, so repeated mentions with the same
 * text and tag share one resource, and the set stores their statements once.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.BitesVocabulary;
import com.selrobex.drasator.docs.extraction.tika.TextProvidingRDFExtractor;
import com.selrobex.drasator.docs.nlp.EntityExtractor;
import com.selrobex.drasator.docs.nlp.Span;
import com.selrobex.drasator.docs.nlp.Spans;
import com.google.common.base.Charsets;
import com.google.common.collect.Sets;
import com.google.common.hash.Hashing;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;
import com.drasator.stark.vocabs.DCTERMS;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Abstract class that has methods useful to extract entities and add those entities to Drasator
 * 
 */
public abstract class AbstractEntityRDFExtractor extends TextProvidingRDFExtractor {

    /**
     * The extractor of the mentions, and the resources they are linked to, in a document's text
     */
    abstract EntityExtractor<Spans> getExtractor(Connection theConnection) throws IOException;

    /**
     * Attaches every mention the extractor finds to the document, with the resources it is linked to
     */
    @Override
    protected StatementSource extractFromText(final Connection theConnection, final IRI theDocIri, final Reader theText) throws Exception {
        final Spans aSpans = getExtractor(theConnection).extract(theText);
        final Set<Statement> aModel = Sets.newHashSet();
        // Mentions get their NER tag as a type but no creator, and each carries the resources the
        // extractor linked to that span.
        aSpans.stream().forEach(aSpan -> addEntity(aModel, theDocIri, aSpan, false, true, aSpans.getLinkedEntities(aSpan)));
        return MemoryStatementSource.of(aModel);
    }
    
    protected Resource addEntity(Set<Statement> theModel, 
            IRI theDocIRI,
            Span theMention,
            boolean theAddCreator,
            boolean theAddNER,
            Collection<Resource> theLinkedResources) {
        String aText = theMention.text();
        // A span with no "ner" value falls back to the empty string, so its IRI is hashed from the
        // text alone and no type is added.
        String aNerTag = theMention.first("ner").orElse("");
        // For example, text "Paris" tagged "LOCATION" is hashed as "ParisLOCATION". The text
        // becomes the rdfs:label.
        ResourceBuilder aBuilder = new GraphBuilder().iri(mention(aText + aNerTag).toString()).addProperty(RDFS.LABEL, aText);
        if(theAddCreator) {
            aBuilder.addProperty(DCTERMS.creator, getClass().getName());
        }
        if(theAddNER && !aNerTag.isEmpty()) {
            aBuilder.addProperty(RDF.TYPE, BitesVocabulary.ner(aNerTag));
        }
        for(Resource aResource : theLinkedResources) {
            aBuilder.addProperty(DCTERMS.references, aResource);
        }
        // The document-to-mention edge goes into the same set as the mention's own graph, so the
        // caller receives both together.
        theModel.add(Values.statement(theDocIRI, BitesVocabulary.hasEntity, aBuilder.subject()));
        theModel.addAll(aBuilder.graph());
        return aBuilder.subject();
    }

    /**
     * Same as the full overload, with no linked resources, so no dcterms:references statements are
     * written.
     */
    protected Resource addEntity(Set<Statement> theModel, 
            IRI theDocIRI,
            Span theMention,
            boolean theAddCreator,
            boolean theAddNER) {
        return addEntity(theModel, theDocIRI, theMention, theAddCreator, theAddNER, Collections.emptyList());
    }

    /**
     * Builds a deterministic IRI from the tag prefix plus the hex form of a 128-bit murmur3 hash
     * of the UTF-8 text, so equal input always yields the same IRI.
     */
    private static IRI mention(String theEntity) {
        return Values.iri("tag:drasator:api:docs:entity:" + Hashing.murmur3_128().hashString(theEntity, Charsets.UTF_8).toString());
    }
    
}
