package com.selrobex.drasator.virtual.vega.calcite;

import java.util.List;
import java.util.Map;

import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.rdbms.ValuesTranslator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlWith;
import org.apache.calcite.sql.SqlWithItem;
import org.apache.calcite.sql.SqlWriter;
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

    /**
     * A property path's table expression, which the planner lifts to the root of the plan, is the recursive common
     * table expression {@code WITH RECURSIVE name (fields) AS (initial step UNION ALL next step) body}. SQL Server,
     * Oracle and DB2 read the recursion from the self-reference and take no RECURSIVE keyword.
     */
    public Result visit(TableExpressionQuery theQuery) {
        final SqlNodeList aFields = new SqlNodeList(POS);
        theQuery.getTableExprFields().forEach(theField -> aFields.add(new SqlIdentifier(theField, POS)));
        final SqlWithItem aItem = new SqlWithItem(POS, new SqlIdentifier(theQuery.getTableExprName(), POS), aFields,
                                                  visitInput(theQuery, 0).asQueryOrValues());
        final SqlNode aWith = new RecursiveWith(new SqlNodeList(ImmutableList.of(aItem), POS),
                                                visitInput(theQuery, 1).asStatement());
        // the WITH is the whole statement: it is not wrapped in a SELECT from it
        return new Result(aWith, ImmutableList.of(), null, theQuery.getRowType(), ImmutableMap.of()) {
            @Override
            public SqlNode asStatement() {
                return aWith;
            }
        };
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

    /**
     * A WITH whose keyword is WITH RECURSIVE where the database takes it. Each table expression's query is written in
     * parentheses, and the body after them as a query of its own.
     */
    private class RecursiveWith extends SqlWith {

        RecursiveWith(SqlNodeList theWithList, SqlNode theBody) {
            super(POS, theWithList, theBody);
        }

        @Override
        public void unparse(SqlWriter theWriter, int theLeftPrec, int theRightPrec) {
            final String aKeyword;
            switch (mDialect.getDb()) {
                case MSSQL:
                case ORACLE:
                case DB2:
                    aKeyword = "WITH";
                    break;
                default:
                    aKeyword = "WITH RECURSIVE";
                    break;
            }
            final SqlWriter.Frame aFrame = theWriter.startList(SqlWriter.FrameTypeEnum.WITH, aKeyword, "");
            final SqlWriter.Frame aItems = theWriter.startList("", "");
            for (SqlNode aNode : withList) {
                final SqlWithItem aItem = (SqlWithItem) aNode;
                theWriter.sep(",");
                aItem.name.unparse(theWriter, 0, 0);
                final SqlWriter.Frame aColumns = theWriter.startList("(", ")");
                aItem.columnList.unparse(theWriter, 0, 0);
                theWriter.endList(aColumns);
                theWriter.keyword("AS");
                final SqlWriter.Frame aQuery = theWriter.startList(SqlWriter.FrameTypeEnum.WITH, "(", ")");
                aItem.query.unparse(theWriter, 0, 0);
                theWriter.endList(aQuery);
            }
            theWriter.endList(aItems);
            body.unparse(theWriter, 0, 0);
            theWriter.endList(aFrame);
        }
    }
}
