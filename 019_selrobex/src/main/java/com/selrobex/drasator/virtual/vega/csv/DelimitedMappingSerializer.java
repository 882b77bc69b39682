/*
 * Serializes a triples map over delimited data as a datasource mapping of the CSV model. Input
 * fields are named by the field names of the query's row type, and the source query text is the
 * empty string.
 */
package com.selrobex.drasator.virtual.vega.csv;

import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.mapping.DatasourceMappingSerializer;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.Namespaces;

public class DelimitedMappingSerializer extends DatasourceMappingSerializer {

    public DelimitedMappingSerializer(TriplesMap triplesMap, Namespaces namespaces) {
        super(triplesMap, namespaces);
    }

    @Override
    protected String getInputFieldRefVarName(FieldRef fieldRef) {
        // Example: field 1 of a row type [id, name] serializes as the variable name.
        return mTriplesMap.getQuery().getRelNode().getRowType().getFieldNames().get(fieldRef.getField());
    }

    @Override
    protected DatasourceMapping.Model getModel() {
        return DatasourceMapping.Model.CSV;
    }

    @Override
    protected String getSourceQuery() {
        return "";
    }
}
