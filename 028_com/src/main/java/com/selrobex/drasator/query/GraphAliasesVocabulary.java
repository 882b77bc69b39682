package com.selrobex.drasator.query;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Terms of the graph aliases stored in a database: each alias is stored as the statements
 * {@code alias ga:graph graph} in the named graph {@code ga:aliases}.
 */
public final class GraphAliasesVocabulary {

    public static final String PREFIX = "ga";

    public static final String NS = "tag:drasator:api:ga:";

    /**
     * The named graph that holds the aliases.
     */
    public static final IRI GA_GRAPH = Values.iri(NS + "aliases");

    /**
     * Links an alias to a graph it stands for.
     */
    public static final IRI GA_PREDICATE = Values.iri(NS + "graph");

    private GraphAliasesVocabulary() {
    }
}
