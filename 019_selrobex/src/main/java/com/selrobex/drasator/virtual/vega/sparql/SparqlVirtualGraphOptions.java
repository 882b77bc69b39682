/*
 * Property keys read from a virtual graph's options to configure the SPARQL source: endpoint,
 * credentials, named graph and the pruning switch.
 */
package com.selrobex.drasator.virtual.vega.sparql;

public class SparqlVirtualGraphOptions {
    static final String SPARQL_URL = "sparql.url";
    static final String SPARQL_USERNAME = "sparql.username";
    static final String SPARQL_PASSWORD = "sparql.password";
    static final String SPARQL_GRAPHNAME = "sparql.graphname";
    // Default is true
    static final String SPARQL_STATSBASEDOPTIMIZATION = "sparql.statsbasedoptimization";
}
