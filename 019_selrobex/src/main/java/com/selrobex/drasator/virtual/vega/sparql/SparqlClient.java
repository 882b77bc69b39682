/*
 * Wraps one SPARQL endpoint's address, credentials and named graph. It opens client connections,
 * reads term-frequency statistics from the named graph, and builds service queries that send a
 * plan body to the endpoint. Connections use the address with its trailing query segment removed,
 * while service queries use the address as given.
 */
package com.selrobex.drasator.virtual.vega.sparql;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.service.SPARQLService;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.SparqlServiceCredentials;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.SelectQueryResult;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SparqlClient {

    private final String mConnectionString;

    private final String mUpdatedConnectionString;

    private final String mUsername;

    private final String mPassword;

    private final String mGraphName;

    SparqlClient(String connectionString, String username, String password, String graphName) {
        mConnectionString = connectionString;
        // Cuts at the last occurrence of query in any letter case, so an address ending in
        // /db/Query becomes one ending in /db/. With no such occurrence, lastIndexOf returns -1
        // and substring throws.
        mUpdatedConnectionString = connectionString.substring(0, connectionString.toLowerCase(Locale.ROOT).lastIndexOf("query"));
        mUsername = username;
        mPassword = password;
        mGraphName = graphName;
    }

    public String getUpdatedConnectionString() {
        return mUpdatedConnectionString;
    }

    /**
     * Each call opens a new connection, which the caller owns and must close.
     */
    public Connection connect() {
        return ConnectionConfiguration
                .from(mUpdatedConnectionString)
                .credentials(mUsername, mPassword)
                .connect();
    }

    /**
     * Collects each ?pred value that is a resource and has the given frequency predicate in the
     * named graph. The set removes duplicates and is empty when nothing matches.
     */
    public Set<Resource> getFrequencyMetadata(String termFrequency) {
        String predicateFreqQueryString =
            "select * {\n" +
            " graph <" + mGraphName + ">\n" +
            "    {\n" +
            "        ?pred <" + termFrequency + "> ?predFreq\n" +
            "        }\n" +
            "}\n";

        Set<Resource> predPresent = new HashSet<>();

        // Try-with-resources closes the connection once all rows are read, and also when iteration
        // throws.
        try (Connection conn = ConnectionConfiguration
                // Endpoint configs have the form http://server:port/database/query
                .from(mUpdatedConnectionString)
                .credentials(mUsername, mPassword)
                .connect()) {

            SelectQueryResult predResult = conn.select(predicateFreqQueryString).execute();
            while (predResult.hasNext()) {
                for (Binding b : predResult.next()) {
                    if (b.name().equals("pred")) {
                        if (b.value() instanceof Resource) {
                            predPresent.add((Resource) b.value());
                            // Stops scanning this row's bindings once the pred value is taken.
                            break;
                        }
                    }
                }
            }

        }

        return predPresent;
    }

    public ServiceQuery newServiceQuery(PlanNode body) {
        return new SPARQLService.SparqlServiceQuery(Values.iri(mConnectionString), body, new SparqlServiceCredentials(mUsername, mPassword));
    }
}
