package com.selrobex.drasator.virtual.api;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The terms of the Drasator mapping syntax (SMS), in the namespace <code>tag:drasator:api:mapping:</code>
 * (prefix <code>sms</code>). A mapped subject names its logical table with <code>sms:map [ sms:table "T" ]</code>
 * or <code>sms:map [ sms:query "SELECT ..." ]</code>.
 */
public final class DrasatorMappingVocabulary {

    public static final String NAMESPACE = "tag:drasator:api:mapping:";

    /**
     * Links a mapped subject to the node that holds its table or query.
     */
    public static final IRI MAP = Values.iri(NAMESPACE, "map");

    /**
     * The name of a base table or view.
     */
    public static final IRI TABLE = Values.iri(NAMESPACE, "table");

    /**
     * An SQL query whose rows are mapped.
     */
    public static final IRI QUERY = Values.iri(NAMESPACE, "query");

    /**
     * Whether a template yields a new blank node per row instead of one per distinct template value.
     */
    public static final IRI UNIQUE_BNODE = Values.iri(NAMESPACE, "uniqueBnode");

    /**
     * The namespace of the nodes given to generated mappings.
     */
    public static final IRI GENERATED = Values.iri("tag:drasator:api:mapping:generated:");

    /**
     * The IRI that stands for a column reference while the mapping text is read as Turtle; it lies outside
     * {@link #NAMESPACE} so that it is never taken for a mapping term.
     */
    public static final IRI PLACEHOLDER = Values.iri("tag:drasator:api:placeholder");

    private DrasatorMappingVocabulary() {
    }
}
