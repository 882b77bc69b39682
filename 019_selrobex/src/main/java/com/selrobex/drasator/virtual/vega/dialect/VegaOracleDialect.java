/*
 * Adapts Calcite's Oracle dialect so that identifiers are double-quoted, string literals carry no
 * charset prefix, and YEAR, IS NOT TRUE, CONCAT and OVER get Oracle-specific text, with every
 * other call going to Calcite. The database major version from the context is the only state.
 * toRdf writes it into the RDF description and the nested Loader reads it back, defaulting to 0.
 * It decides whether LIMIT must be emulated. Datetime-stamp literals are built by reading the zone
 * and the instant of a column separately from the JDBC row.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.vega.calcite.NullStrictConcatUnparser;
import com.selrobex.drasator.virtual.vega.rdbms.JdbcQueryResult;
import com.selrobex.drasator.virtual.vega.rdbms.WindowFunctionUnparser;
import com.google.common.collect.Sets;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

import oracle.sql.TIMESTAMPTZ;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.OracleSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

public class VegaOracleDialect extends OracleSqlDialect implements VegaSqlDialect {

    /**
     * Set from the context; 0 when the Loader found no version in RDF.
     */
    private final int mMajorVersion;

    public VegaOracleDialect(SqlDialect.Context context) {
        // The double-quote identifier quote is set on the context handed to Calcite, so
        // identifiers this dialect writes are wrapped in double quotes.
        super(context.withIdentifierQuoteString("\""));
        mMajorVersion = context.databaseMajorVersion();
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.ORACLE;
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
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
        buf.append(literalQuoteString);
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public Set<Statement> toRdf(IRI ref) {
        // Adds one statement holding the major version to the inherited description;
        // Loader.contextFromRdf reads the same property, so a dialect rebuilt from RDF keeps its
        // version.
        return Sets.union(VegaSqlDialect.super.toRdf(ref),
                          Collections.singleton(Values.statement(ref, Vocab.DATABASE_MAJOR_VERSION, Values.literal(mMajorVersion))));
    }

    @Override
    public boolean supportsNullCollation() {
        return true;
    }

    @Override
    public boolean supportsBooleanExpressionInSelect() {
        return false;
    }

    @Override
    public boolean requiresOrderByForRange() {
        return true;
    }

    @Override
    public boolean supportsEmptyStrings() {
        return false;
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        if (call.getOperator() == SqlStdOperatorTable.YEAR) {
            unparseYearUsingExtract(writer, call, leftPrec, rightPrec);
        }
        else if (call.getOperator() == SqlStdOperatorTable.IS_NOT_TRUE) {
        	// The test is wrapped in CASE so no bare boolean appears: a false or null operand
        	// falls to ELSE 1 and the whole expression is true, while a true operand gives 0 = 1,
        	// which is false.
        	SqlWriter.Frame frame = writer.startList("(", ")");
        	writer.keyword("CASE WHEN");
        	call.operand(0).unparse(writer, 0, 0);
        	writer.keyword("THEN 0 ELSE 1 END = 1");
        	writer.endList(frame);
        }
        else if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
        	NullStrictConcatUnparser.unparseConcatWithNullChecks(writer, call, leftPrec, rightPrec);
        }
        else if (call.getOperator() == SqlStdOperatorTable.OVER) {
            new WindowFunctionUnparser(this).unparseOver(writer, call, leftPrec, rightPrec);
        }
        else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }

    /**
     * Writes EXTRACT(YEAR FROM operand); the precedence arguments are unused because the operand
     * sits inside parentheses and is unparsed at precedence 0.
     */
    public static void unparseYearUsingExtract(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        writer.print("EXTRACT");
        SqlWriter.Frame frame = writer.startList("(", ")");
        writer.print("YEAR FROM ");
        call.operand(0).unparse(writer, 0, 0);
        writer.endList(frame);
    }

    @Override
    public boolean requiresManualLimit() {
        // For example, version 11 gives true, 19 gives false, and an unknown version (0) gives
        // true.
        return mMajorVersion < 12;
    }

    static class Loader extends VegaSqlDialect.Loader {
        @Override
        public Context contextFromRdf(IRI dbName, StatementsIndex statements) {
            // Takes the first integer literal under DATABASE_MAJOR_VERSION for this database, or
            // 0, and adds it to the context built by the parent loader.
            int majorVersion = statements.lookupLiterals(dbName, Vocab.DATABASE_MAJOR_VERSION).map(Literal::intValue).findFirst().orElse(0);
            return super.contextFromRdf(dbName, statements)
                    .withDatabaseMajorVersion(majorVersion);
        }
    }

    @Override
    public Literal getDatetimeStamp(RelResult theRs, int colOffset) {
        JdbcQueryResult aJRs = (JdbcQueryResult) theRs;
        try {
        // The result is cast to JdbcQueryResult. The zone comes from the raw column read as
        // TIMESTAMPTZ and the instant from the same column read as a Timestamp, and both are
        // combined into an XML calendar printed without trailing zeroes.
        TimeZone tz = aJRs.getResultSet().getObject(colOffset, TIMESTAMPTZ.class).getTimeZone();
        Timestamp aTs = theRs.getTimestamp(colOffset);
        XMLGregorianCalendar aXmlCal = ValueGenerator.timestampToXmlCal(aTs, tz);
            return Values.literal(ValueGenerator.xmlDateTimeWithoutTrailingZeroes(aXmlCal), Datatype.DATETIMESTAMP);
        }
        catch (SQLException theE) {
            // Checked SQL failures are rethrown unchecked as DrasatorException.
            throw new DrasatorException(theE);
        }
    }
}
