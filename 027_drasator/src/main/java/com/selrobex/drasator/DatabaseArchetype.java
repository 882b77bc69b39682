package com.selrobex.drasator;

import com.selrobex.common.rdf.StatementSource;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;

/**
 * Interface with information about an optional schema for a database.
 */
public  interface DatabaseArchetype {

    /**
     * @return the URI of the ontology
     */
    URI getURI();

    /**
     * @return the label of the ontology
     */
    String getShortName();

    /**
     * @return the ontology as a collection of triples
     */
    StatementSource getSchema();

    /**
     * @return the prefixes for the ontology
     */
    Iterable<Namespace> getNamespaces();

}
