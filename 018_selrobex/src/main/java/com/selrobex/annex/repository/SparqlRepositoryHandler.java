/*
 * Handler for a remote SPARQL endpoint URL, wrapped in a SPARQLRepository and initialized by
 * BaseRepositoryHandler.
 */
package com.selrobex.annex.repository;

import org.openrdf.repository.sparql.SPARQLRepository;

public final class SparqlRepositoryHandler extends BaseRepositoryHandler {

    public SparqlRepositoryHandler(String theEndpointUrl){
        super(new SPARQLRepository(theEndpointUrl));
    }

}
