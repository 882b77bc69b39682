package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.VegaSqlOperatorTable;
import com.google.common.collect.Lists;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.DerbySqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.fun.SqlTrimFunction;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;

/**
 * SQL Dialect for Derby with some Drasator Virtual Graph specific additions.
 */
public class VegaDerbyDialect extends DerbySqlDialect implements VegaSqlDialect {
    /**
     * Creates a VegaDerbyDialect.
     *
     * @param theContext Context
     */
    public VegaDerbyDialect(Context theContext) {
        // Double quotes replace whatever quote string the given context carried.
        super(theContext.withIdentifierQuoteString("\""));
    }

    @Override
    public Db getDb() {
        return Db.DERBY;
    }

    /**
     * Derby has a standard database-wide catalog name that appears in the INFORMATION_SCHEMA tables.
     * But that name must be provided with the case exactly as it appears in this INFORMATION_SCHEMA
     * entry.  Normal catalog names in Derby are case sensitive and all caps and will match the
     * INFORMATION_SCHEMA entry, but just in case, turning on this flag to be safe.
     *
     * @return true
     */
    @Override
    public boolean isTableUpperCased() {
        return true;
    }

    @Override
    public boolean supportsValuesList() {
        return true;
    }

    @Override
    public boolean providesCardinalityEstimates() {
        return false;
    }

    @Override
    public SqlNode getCastSpec(RelDataType type) {
        return noCharSetCast(type);
    }

    @Override
    public void unparseDateTimeLiteral(SqlWriter writer, SqlAbstractDateTimeLiteral literal, int leftPrec, int rightPrec) {
        // Date/time literals go through the shared string form, as in the Cassandra dialect.
        VegaSqlDialect.unparseDateTimeLiteralAsString(writer, literal);
    }

    @Override
    public RexNode castToVarchar(RelBuilder theRelBuilder, RexNode exprToCast) {
        // The value is first cast to fixed-width CHAR(30), which pads with spaces, then widened to
        // VARCHAR(255).
        RexNode charCast = theRelBuilder.cast(exprToCast, SqlTypeName.CHAR, 30);

        RexNode varcharCast = theRelBuilder.cast(charCast, SqlTypeName.VARCHAR, 255);

        // Trimming both ends removes the CHAR padding, e.g. 42 becomes '42' plus 28 spaces, then
        // '42'.
        return theRelBuilder.call(SqlStdOperatorTable.TRIM,
                                  theRelBuilder.getRexBuilder().makeFlag(SqlTrimFunction.Flag.BOTH),
                                  theRelBuilder.literal(" "),
                                  varcharCast);
    }

    @Override
    public RexNode literalNull(RelBuilder theRelBuilder, RelDataType type) {
        // The type is made nullable so a NULL value fits it.
        type = theRelBuilder.getTypeFactory().createTypeWithNullability(type, true);

        // The NULL_CAST call is built with no operands and then cloned with the nullable type and
        // a single NULL literal as its operand.
        RexCall c = (RexCall) theRelBuilder.getRexBuilder().makeCall(VegaSqlOperatorTable.NULL_CAST.apply(type), Lists.newArrayList());

        return c.clone(type, Lists.<RexNode>newArrayList(theRelBuilder.literal(null)));
    }
}
