/*
 * Holds the IRIs of the table mapping vocabulary, each built from the shared NS prefix plus a
 * local name. The private constructor throws, so the class cannot be instantiated even through
 * reflection.
 */
package com.selrobex.drasator.serf.db;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Properties within schema which define a mapping between a class (equivalently, an OWL entity) and a SQL table or view
 *
 */
public class TableMappingVocabulary {

    private TableMappingVocabulary() {
        throw new AssertionError();
    }

    public static final String NS = "tag:drasator:api:sql:";

    public static final IRI TABLE_MAPPING = Values.iri(NS, "TableMapping");
    public static final IRI TABLE_NAME = Values.iri(NS, "tableName");
    public static final IRI QUERY_NAME = Values.iri(NS, "queryName");
    public static final IRI CLASS = Values.iri(NS, "class");
    public static final IRI HAS_FIELD = Values.iri(NS, "hasField");
    public static final IRI PROPERTY = Values.iri(NS, "property");
    public static final IRI BINDING = Values.iri(NS, "binding");
    public static final IRI FIELD_NAME = Values.iri(NS, "fieldName");
    /**
     * The local name is "type", not "fieldType".
     */
    public static final IRI FIELD_TYPE = Values.iri(NS, "type");
    public static final IRI REFERS_TO = Values.iri(NS, "refersTo");
    public static final IRI OPTIONAL = Values.iri(NS, "optional");

    /**
     * Links one table mapping to the mapping of its supertype.
     */
    public static final IRI EXTENDS = Values.iri(NS, "extends");


}
