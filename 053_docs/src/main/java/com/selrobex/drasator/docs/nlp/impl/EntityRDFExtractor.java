/*
 * Records each distinct mention string found in the text as one entity of the document, with no
 * links to other resources.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.nlp.Document;
import com.selrobex.drasator.docs.nlp.Span;

import java.io.Reader;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;

/**
 * An RDF extractor which finds mentions of entity names and produces them as hasEntity statements.
 */
public class EntityRDFExtractor extends EntityExtractor {



    @Override
    protected StatementSource extractFromText(DatabaseConnection theConnection, IRI theDocIri, Reader theText) throws Exception {

        Document aDoc = parser(theConnection).apply(theText);
        List<Span> aMentions = mentionExtractor(theConnection).apply(aDoc);

        // Collecting into a set means a name mentioned three times yields one entity, and the
        // order of the mentions is not kept.
        Set<String> aEntities = aMentions.stream().map(Span::text).collect(Collectors.toSet());

        Model aModel = Models2.newModel();

        // No linked IRIs are passed, so each entity has only its label and creator.
        for (String aEntity : aEntities) {
            addEntity(aModel, theDocIri, aEntity);
        }

        return MemoryStatementSource.of(aModel);

    }

}
