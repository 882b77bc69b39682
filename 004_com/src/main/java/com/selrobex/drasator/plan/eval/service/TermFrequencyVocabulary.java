/*
 * Holds the namespace and the two service IRIs for frequency queries, each built by appending a
 * suffix to the namespace.
 */
package com.selrobex.drasator.plan.eval.service;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Vocabulary for frequency services.
 */
public class TermFrequencyVocabulary {

    public static final String NS = "tag:drasator:frequency:";

    public static final IRI PREDICATE_FREQUENCY;

    public static final IRI CLASS_FREQUENCY;

    static {
        // This yields "tag:drasator:frequency:predicate".
        PREDICATE_FREQUENCY = Values.iri(NS + "predicate");
        // Built like the predicate IRI, with the suffix "class".
        CLASS_FREQUENCY = Values.iri(NS + "class");
    }

}
