package com.selrobex.drasator.virtual;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;

import java.util.Set;
import java.util.function.IntFunction;

public interface ExtendedVirtualGraph extends VirtualGraph, AutoCloseable {
    StatementSource getStatementSource(MappingDictionary dict);

    PlanNode translate(IRI graph, PlanNode body, IntFunction<String> varNames, boolean translateNullable);

    Set<TriplesMap> getTriplesMaps();

    String getMappingsString(Namespaces namespaces);

    /**
     * Fixed figure of 10000 for implementations that do not override it, independent of the actual
     * data.
     */
    default double estimatedTripleCount() {
        return 10000;
    }

    /**
     * @param dbName db with which it is determined if the VG is accessible from
     * @return true if VG can be accessed from given database {@code dbName}
     */
    default boolean isAccessibleFrom(String dbName) {
        // A null or "*" database makes the graph visible from every database. Otherwise the name
        // must match exactly, case-sensitively.
        return getDatabase() == null || getDatabase().equals("*") || getDatabase().equals(dbName);
    }
}
