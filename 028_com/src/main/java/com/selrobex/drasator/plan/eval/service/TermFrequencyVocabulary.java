package com.selrobex.drasator.plan.eval.service;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Vocabulary for term frequency statistics.
 */
public class TermFrequencyVocabulary {

    /**
     * Service IRIs are NS plus a suffix, e.g. PREDICATE_FREQUENCY is
     * tag:drasator:frequency:predicate.
     */
    public static final String NS = "tag:drasator:frequency:";

    /**
     * Returns the number of times a predicate appears in the graph.
     */
    public static final IRI PREDICATE_FREQUENCY = Values.iri(NS + "predicate");


    /**
     * Returns the number of times a given class appears in the graph.
     */
    public static final IRI CLASS_FREQUENCY = Values.iri(NS + "class");


    /**
     * Returns the number of triples in a given graph of the dataset.
     */
    public static final IRI GRAPH_FREQUENCY = Values.iri(NS + "graph");
}
