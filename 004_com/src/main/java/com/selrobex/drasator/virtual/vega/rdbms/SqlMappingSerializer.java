/*
 * Serializes a triples map as an SQL-model datasource mapping. The base serializer calls back here
 * for the model, for input field names and for the source query, which the dialect renders from
 * the map's relational tree with the charset flag.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.DatasourceMappingSerializer;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.Namespaces;

public class SqlMappingSerializer extends DatasourceMappingSerializer {
  private final VegaSqlDialect mDialect;
  private final boolean mCharsetHandling;

  public SqlMappingSerializer(TriplesMap triplesMap, VegaSqlDialect dialect, boolean charsetHandling, Namespaces namespaces) {
    super(triplesMap, namespaces);
    mDialect = dialect;
    mCharsetHandling = charsetHandling;
  }

  @Override
  protected String getInputFieldRefVarName(int field) {
    // A field index is resolved to the column name at that position in the query's row type, so
    // the index must be below the row's field count.
    return mTriplesMap.getQuery().getRelNode().getRowType().getFieldNames().get(field);
  }

  @Override
  protected DatasourceMapping.Model getModel() {
    return DatasourceMapping.Model.SQL;
  }

  @Override
  protected String getSourceQuery() {
    return mDialect.generateSql(mTriplesMap.getQuery().getRelNode(), mCharsetHandling);
  }
}
