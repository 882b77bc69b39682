package com.selrobex.drasator.virtual.vega.calcite;

import java.util.List;
import java.util.Map;

import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.rdbms.ValuesTranslator;
import com.google.common.collect.ImmutableList;

import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeFamily;

/**
 * Converts relational plans into the SQL of a source's dialect. Character literals are written by the dialect
 * ({@link VegaSqlDialect#createCharString}), which, with charset handling on, gives them the national character
 * prefix (<code>N'...'</code>) where the dialect wants one, so that text outside the database's default charset
 * survives.
 */
public class VegaRelToSqlConverter extends RelToSqlConverter {

    private final VegaSqlDialect mDialect;

    private final boolean mCharsetHandling;

    public VegaRelToSqlConverter(VegaSqlDialect theDialect) {
        this(theDialect, false);
    }

    public VegaRelToSqlConverter(VegaSqlDialect theDialect, boolean theCharsetHandling) {
        super(theDialect.getCalciteDialect());
        mDialect = theDialect;
        mCharsetHandling = theCharsetHandling;
    }

    /**
     * The scan of no table under the literal rows of a VALUES ({@code EmptyTableScan}) is a SELECT with no FROM, whose
     * select list the projection above it sets.
     */
    @Override
    public Result visit(TableScan theScan) {
        if (theScan instanceof ValuesTranslator.EmptyTableScan) {
            return result(new SqlSelect(POS, SqlNodeList.EMPTY, null, null, null, null, null, null, null, null, null, null),
                          ImmutableList.of(Clause.FROM), theScan, null);
        }
        return super.visit(theScan);
    }

    @Override
    public Context aliasContext(Map<String, RelDataType> theAliases, boolean theQualified) {
        return new LiteralContext(super.aliasContext(theAliases, theQualified));
    }

    @Override
    public Context joinContext(Context theLeft, Context theRight) {
        return new LiteralContext(super.joinContext(theLeft, theRight));
    }

    @Override
    public Context matchRecognizeContext(Context theContext) {
        return new LiteralContext(super.matchRecognizeContext(theContext));
    }

    @Override
    public Context tableFunctionScanContext(List<SqlNode> theInputSqlNodes) {
        return new LiteralContext(super.tableFunctionScanContext(theInputSqlNodes));
    }

    /**
     * A context that resolves fields as the given one does and writes character literals through the dialect.
     */
    private class LiteralContext extends Context {

        private final Context mDelegate;

        LiteralContext(Context theDelegate) {
            super(VegaRelToSqlConverter.this.dialect, theDelegate.fieldList().size());
            mDelegate = theDelegate;
        }

        @Override
        public SqlNode field(int theOrdinal) {
            return mDelegate.field(theOrdinal);
        }

        @Override
        public SqlNode orderField(int theOrdinal) {
            return mDelegate.orderField(theOrdinal);
        }

        @Override
        public SqlNode toSql(RexProgram theProgram, RexNode theRex) {
            if (theRex instanceof RexLiteral) {
                final RexLiteral aLiteral = (RexLiteral) theRex;
                if (!aLiteral.isNull() && aLiteral.getType().getFamily() == SqlTypeFamily.CHARACTER) {
                    return mDialect.createCharString(aLiteral, mCharsetHandling, SqlParserPos.ZERO);
                }
            }
            return super.toSql(theProgram, theRex);
        }

        @Override
        public org.apache.calcite.rel.rel2sql.SqlImplementor implementor() {
            return VegaRelToSqlConverter.this;
        }
    }
}
