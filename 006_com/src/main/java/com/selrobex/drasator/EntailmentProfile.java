/*
 * Pairs each OWL 2 profile URI from the manifest vocabulary's shared instance with the reasoning
 * type used to test it.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.reasoning.api.ReasoningType;

import org.openrdf.model.URI;

/**
 * An enumeration over the 4 W3C OWL 2 profiles, plus Full, with their matching reasoning types.
 */
public enum EntailmentProfile {

    QL(ManifestVocabulary.ontology().QL, ReasoningType.QL),
    EL(ManifestVocabulary.ontology().EL, ReasoningType.EL),
    RL(ManifestVocabulary.ontology().RL, ReasoningType.RL),
    DL(ManifestVocabulary.ontology().DL, ReasoningType.DL),
    /**
     * Full has no matching reasoning type, so reasoningType is null here and callers must check it
     * before use.
     */
    Full(ManifestVocabulary.ontology().Full, null);

    public final URI type;
    public final ReasoningType reasoningType;

    private EntailmentProfile(final URI theType, final ReasoningType theReasoningType) {
        type = theType;
        reasoningType = theReasoningType;
    }

}
