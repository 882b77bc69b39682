/*
 * Serializes a triples map whose query is a single Cassandra relation as an SQL-model datasource
 * mapping, with the source query written as CQL. Field references resolve to names in the query's
 * row type, and only input 0 is accepted because such queries have no joins.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.mapping.DatasourceMappingSerializer;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.common.base.Preconditions;
import com.drasator.stark.Namespaces;

import org.apache.calcite.rel.RelNode;

public class CqlMappingSerializer
        extends DatasourceMappingSerializer {

    CqlMappingSerializer(TriplesMap triplesMap, Namespaces namespaces) {
        super(triplesMap, namespaces);
    }

    @Override
    protected String getInputFieldRefVarName(FieldRef fieldRef) {
        Preconditions.checkArgument(fieldRef.getInput() == 0, "Cassandra does not support joins.");
        return mTriplesMap.getQuery().getRelNode()
                .getRowType().getFieldNames().get(fieldRef.getField());
    }

    @Override
    protected DatasourceMapping.Model getModel() {
        return DatasourceMapping.Model.SQL;
    }

    @Override
    protected String getSourceQuery() {
        RelNode relNode = mTriplesMap.getQuery().getRelNode();
        // Filtering is not allowed here, so the stored source query carries no ALLOW FILTERING
        // clause.
        return new RelToCqlConverter(false).convert(relNode);
    }
}
