package com.selrobex.drasator.search.waldo;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Defines the constants related to the Waldo Service.
 */
public final class WaldoVocabulary {
    /**
     * Namespace for Waldo vocabulary
     */
    private static final String NS = "tag:drasator:api:search:";

    /**
     * The IRI value of the text match service
     */
    public static final IRI TEXTMATCH_SERVICE = Values.iri(NS + "textMatch");

    /**
     * The IRI value of the result
     */
    public static final IRI RESULT = Values.iri(NS + "result");

    /**
     * The IRI value of the score
     */
    public static final IRI SCORE = Values.iri(NS + "score");

    /**
     * The IRI value of the query
     */
    public static final IRI QUERY = Values.iri(NS + "query");

    /**
     * The IRI value of the limit
     */
    public static final IRI LIMIT = Values.iri(NS + "limit");

    /**
     * The IRI value of the offset
     */
    public static final IRI OFFSET = Values.iri(NS + "offset");

    /**
     * The IRI value of the threshold
     */
    public static final IRI THRESHOLD = Values.iri(NS + "threshold");

    /**
     * The text clustering service and its parameters: the title and contents variables of the
     * clustered documents and the variable bound to each cluster's labels
     */
    public static final IRI TEXTCLUSTER_SERVICE = Values.iri(NS + "textCluster");
    public static final IRI TITLE = Values.iri(NS + "title");
    public static final IRI CONTENTS = Values.iri(NS + "contents");
    public static final IRI CLUSTER_LABELS = Values.iri(NS + "clusterLabels");

    /**
     * Constants (for compatibility) related to the LARQ system
     */
    public static final class WaldoLARQVocab {
        /** the namespace of vocabulary in ARQ */
        private static String NS = "http://jena.hpl.hp.com/ARQ/property#";

        /** text matching search */
        public static final IRI textMatch = Values.iri(NS + "textMatch");
    }
}
