/*
 * Maps each SPARQL entailment regime to its URI, read from the manifest vocabulary's shared
 * instance when this enum is first loaded.
 */
package com.selrobex.drasator;

import org.openrdf.model.URI;

/**
 * An enumeration over the W3C SPARQL entailment regimes.
 */
public enum EntailmentRegime {

    RIF(ManifestVocabulary.ontology().RIF),
    RDF(ManifestVocabulary.ontology().RDF),
    RDFS(ManifestVocabulary.ontology().RDFS),
    D(ManifestVocabulary.ontology().D),
    OWL_DIRECT(ManifestVocabulary.ontology().OWL_DIRECT),
    OWL_RDF(ManifestVocabulary.ontology().OWL_RDF);

    public final URI type;

    private EntailmentRegime(final URI theType) {
        type = theType;
    }

}
