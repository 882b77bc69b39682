/*
 * Configures SQL generation for a Derby database on top of Calcite's DerbySqlDialect and the
 * shared VegaSqlDialect interface. Identifiers are quoted with double quotes, and string literals
 * and cast targets are written without a character set. Date-time literals are unparsed as plain
 * strings. A cast to VARCHAR of a non-character value first passes through a trimmed CHAR, and a
 * typed null is built as a NULL_CAST call. The remaining methods report fixed capabilities such as
 * VALUES lists, cardinality estimates, cancellation and window functions.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.VegaSqlOperatorTable;
import com.google.common.collect.Lists;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.DerbySqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.fun.SqlTrimFunction;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;

public class VegaDerbyDialect extends DerbySqlDialect implements VegaSqlDialect {
    public VegaDerbyDialect(SqlDialect.Context context) {
        // The double-quote identifier setting is applied to the context before it reaches the
        // Derby base dialect.
        super(context.withIdentifierQuoteString("\""));
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.DERBY;
    }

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
    public boolean supportsQueryCancellation() {
        return false;
    }

    @Override
    public SqlNode getCastSpec(RelDataType aType) {
        return noCharSetCast(aType);
    }

    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
        buf.append(literalQuoteString);
        // Each end-quote character in the value is replaced by the escaped form; with ' and ''
        // this turns O'Neil into 'O''Neil'.
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    public void unparseDateTimeLiteral(SqlWriter writer, SqlAbstractDateTimeLiteral literal, int leftPrec, int rightPrec) {
        // The shared helper writes the literal as a string; the precedence arguments are not used.
        VegaSqlDialect.unparseDateTimeLiteralAsString(writer, literal);
    }

    public boolean supportsWindowFunctions() {
        return false;
    }

    @Override
    public RexNode castToVarchar(RelBuilderContext relBldContext, RexNode exprToCast) {
        final RelBuilder relBuilder = relBldContext.mRelBuilder;
        // Character-family values skip the CHAR step and go straight to the shared cast.
        if (exprToCast.getType().getSqlTypeName().getFamily() != SqlTypeFamily.CHARACTER) {
            // Non-character values go through CHAR first; the trailing padding of CHAR is trimmed off.
            final RelDataType charType = relBuilder.getTypeFactory().createSqlType(SqlTypeName.CHAR, defaultVarCharSize());
            // Example: INTEGER 42 becomes CHAR(254) '42' followed by 252 pad spaces, and TRIM
            // TRAILING ' ' reduces it to '42'. ensureType is called with matchNullability false.
            exprToCast = relBuilder.call(SqlStdOperatorTable.TRIM,
                                         relBuilder.getRexBuilder().makeFlag(SqlTrimFunction.Flag.TRAILING),
                                         relBuilder.literal(" "),
                                         relBuilder.getRexBuilder().ensureType(charType, exprToCast, false));
        }
        // This calls the interface's default implementation, not DerbySqlDialect's.
        return VegaSqlDialect.super.castToVarchar(relBldContext, exprToCast);
    }

    @Override
    public int defaultVarCharSize() {
        // Also serves as the CHAR length used in castToVarchar.
        return 254;
    }

    /**
     * Returns a `null` literal wrapped in a `NULL` cast to the given (nullable) type.
     */
    @Override
    public RexNode literalNull(RelBuilder theRelBuilder, RelDataType type) {
        // Nullability is forced to true because the result carries a null value.
        type = theRelBuilder.getTypeFactory().createTypeWithNullability(type, true);
        // The call is built with no operands and then cloned with the nullable type and a single
        // null literal operand, so the type is set explicitly instead of being inferred by
        // makeCall.
        return ((RexCall) theRelBuilder.getRexBuilder().makeCall((SqlOperator) VegaSqlOperatorTable.NULL_CAST.apply(type), Lists.newArrayList()))
          .clone(type, Lists.newArrayList(theRelBuilder.literal(null)));
    }
}
