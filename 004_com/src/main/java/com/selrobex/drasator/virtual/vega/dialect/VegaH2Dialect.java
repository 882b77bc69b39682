/*
 * H2 dialect built on Calcite's H2 dialect that quotes identifiers with double quotes, treats
 * table names as upper case, drops the character set from casts and reports no cardinality
 * estimates.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.dialect.H2SqlDialect;

/**
 * H2 sql dialect with some Drasator Virtual Graph specializations.
 */
public class VegaH2Dialect extends H2SqlDialect implements VegaSqlDialect {

    public VegaH2Dialect(Context theContext) {
        super(theContext.withIdentifierQuoteString("\""));
    }

    @Override
    public boolean isTableUpperCased() {
        return true;
    }

    @Override
    public SqlNode getCastSpec(RelDataType type) {
        return noCharSetCast(type);
    }

    @Override
    public boolean providesCardinalityEstimates() {
        return false;
    }

    @Override
    public Db getDb() {
        return Db.H2;
    }
}
