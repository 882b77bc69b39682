/*
 * Serializes a triples map whose query runs against Cassandra. It reports the SQL model and
 * produces its source query as CQL text from the mapped RelNode.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.virtual.vega.mapping.DatasourceMappingSerializer;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.Namespaces;

public class CqlMappingSerializer extends DatasourceMappingSerializer {

    CqlMappingSerializer(TriplesMap triplesMap, Namespaces namespaces) {
        super(triplesMap, namespaces);
    }

    @Override
    protected String getInputFieldRefVarName(int field) {
        // Field indexes refer to the output row type of the mapped query's RelNode.
        return mTriplesMap.getQuery().getRelNode().getRowType().getFieldNames().get(field);
    }

    @Override
    protected DatasourceMapping.Model getModel() {
        return DatasourceMapping.Model.SQL;
    }

    @Override
    protected String getSourceQuery() {
        // Converted without ALLOW FILTERING, unlike the validation in CassandraVirtualTranslator.
        return new RelToCqlConverter(false).convert(mTriplesMap.getQuery().getRelNode());
    }
}
