package com.selrobex.drasator.db;

import org.openrdf.model.IRI;
import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

/**
 * An archetype is a pre-defined RDF schema that can be associated with a new database.
 *
 */
public interface DatabaseArchetype {

    /**
     * Return the URI associated with the archetype
     *
     * @return the URI
     */
    IRI getURI();

    /**
     * Return the registered short name of the archetype
     *
     * @return the short name
     */
    String getShortName();

    /**
     * Return the RDF schema
     *
     * @return the RDF schema statements
     */
    Iterable<Statement> getSchema();

    /**
     * Namespaces that come with the schema. DatabaseArchetypeBase by default supplies one that
     * maps the short name to the URI.
     */
    Iterable<Namespace> getNamespaces();
}
