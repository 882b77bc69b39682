/*
 * Hive dialect built on Calcite's Hive dialect, with identifiers back-ticked in both generated SQL
 * and the parser. Casts drop the character set, and primary keys, foreign keys and cardinality
 * estimates are reported as unavailable. Result column labels are stripped of any qualifier, and
 * unions default to the embedded strategy. CONCAT calls are written through the shared pipes
 * helper, while other calls use Calcite's Hive unparsing.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.RelUnions;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.HiveSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;

public class VegaHiveDialect extends HiveSqlDialect implements VegaSqlDialect {

    VegaHiveDialect(Context theContext) {
        // HIVE enforces back ticks
        super(theContext.withIdentifierQuoteString("`"));
    }

    @Override
    public boolean providesCardinalityEstimates() {
        return false;
    }

    @Override
    public Db getDb() {
        return Db.HIVE;
    }

    @Override
    public boolean supportsPrimaryKeys() {
        return false;
    }

    @Override
    public boolean supportsForeignKeys() {
        return false;
    }

    /**
     * The greedy regex removes everything up to the last dot, so "t.col" becomes "col" and
     * "db.t.col" also gives "col"; a label without a dot is unchanged.
     */
    @Override
    public String getColumnLabel(ResultSetMetaData theMetadata, final int theColumn) throws SQLException {
        // certain databases will add a qualifier to the column name to avoid ambiguity, avoid this
        return VegaSqlDialect.super.getColumnLabel(theMetadata, theColumn).replaceAll(".*\\.", "");
    }

    @Override
    public SqlNode getCastSpec(RelDataType type) {
        return noCharSetCast(type);
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Both quoted and unquoted identifiers fold to lower case, so `Name` and Name both resolve
        // to name.
        return SqlParser.configBuilder()
                        .setQuoting(Quoting.BACK_TICK)
                        .setUnquotedCasing(Casing.TO_LOWER)
                        .setQuotedCasing(Casing.TO_LOWER)
                        .setCaseSensitive(false);
    }

    @Override
    public RelUnions.UnionStrategy getDefaultUnionStrategy() {
        return RelUnions.UnionStrategy.EMBEDDED;
    }

    @Override
    public boolean supportsUnionStrategy(RelUnions.UnionStrategy theUnionStrategy) {
        switch (theUnionStrategy) {
            case COALESCED:
                return true;
            default:
                return true;
        }
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        // Operator identity is compared, so only the standard CONCAT operator takes this path.
        if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
            VegaSqlDialect.unparsePipesAsConcat(writer, call, leftPrec, rightPrec);
        }
        else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }
}
