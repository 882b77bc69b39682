/*
 * Adapts Calcite's SQL Server dialect: identifiers go in brackets and Unicode literals get an N
 * prefix. YEAR, LENGTH and CONCAT are written with SQL Server functions and the + operator, and
 * window functions are handed to WindowFunctionUnparser. Only the major version is kept; it
 * decides whether limits must be applied by hand, is written by toRdf and is read back by the
 * nested Loader. rewriteSingleValueExpr turns a single-value aggregate into a CASE, and
 * getDatetimeStamp reads offset-aware timestamps straight from the SQL Server driver.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.vega.VegaSqlOperatorTable;
import com.selrobex.drasator.virtual.vega.rdbms.JdbcQueryResult;
import com.selrobex.drasator.virtual.vega.rdbms.WindowFunctionUnparser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.microsoft.sqlserver.jdbc.SQLServerResultSet;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import microsoft.sql.DateTimeOffset;

import org.apache.calcite.config.Lex;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlBinaryOperator;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.MssqlSqlDialect;
import org.apache.calcite.sql.fun.SqlCase;
import org.apache.calcite.sql.fun.SqlRowOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.util.ConversionUtil;

public class VegaMssqlDialect extends MssqlSqlDialect implements VegaSqlDialect {

	/**
	 * Major version numbers compared against mMajorVersion; only the 2012 value is used, in
	 * requiresManualLimit.
	 */
	public static final int SQL_SERVER_2008_MAJOR_VERSION = 10;
	public static final int SQL_SERVER_2012_MAJOR_VERSION = 11;

	/**
	 * A binary operator printed as + but carrying CONCAT's kind, precedence and type inference, so
	 * a concatenation groups the same way; the true argument makes it left-associative.
	 */
	private static final SqlOperator MSSQL2008_PLUS_AS_CONCAT = new SqlBinaryOperator(
			"+",
			SqlStdOperatorTable.CONCAT.getKind(),
			SqlStdOperatorTable.CONCAT.getLeftPrec(),
			true,
			SqlStdOperatorTable.CONCAT.getReturnTypeInference(),
			SqlStdOperatorTable.CONCAT.getOperandTypeInference(),
			SqlStdOperatorTable.CONCAT.getOperandTypeChecker());


	private final int mMajorVersion;

	public VegaMssqlDialect(SqlDialect.Context context) {
		// Calcite pairs an opening [ with a closing ], so identifiers come out as [name].
		super(context.withIdentifierQuoteString("["));
		mMajorVersion = context.databaseMajorVersion();
	}

	@Override
	public DatabasePlatform getDb() {
		return DatabasePlatform.MSSQL;
	}

	@Override
	public SqlNode getCastSpec(RelDataType type) {
		return noCharSetCast(type);
	}

	@Override
	public void quoteStringLiteral(final StringBuilder buf, final String charsetName, final String val) {
		if (ConversionUtil.NATIVE_UTF16_CHARSET_NAME.equals(charsetName)) {
			// The N prefix marks the literal as Unicode for SQL Server, e.g. N'abc'; any other
			// charset gets a plain quoted literal.
			buf.append("N");
		}
		buf.append(literalQuoteString);
		// Backslashes are left unchanged here; only the closing quote is replaced by its escaped
		// form.
		buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
		buf.append(literalEndQuoteString);
	}

	@Override
	public SqlParser.ConfigBuilder getParserConfig() {
		return SqlParser.configBuilder()
			.setLex(Lex.SQL_SERVER);
	}

	@Override
	public Set<Statement> toRdf(IRI subject) {
		return Sets.union(VegaSqlDialect.super.toRdf(subject),
			Collections.singleton(Values.statement(subject, Vocab.DATABASE_MAJOR_VERSION, Values.literal(mMajorVersion))));
	}

	@Override
	public boolean requiresOffsetWithFetch() {
		return true;
	}

	@Override
	public boolean requiresManualLimit() {
		// Versions before 11 need a manual limit: major version 10 gives true, 11 or later gives
		// false.
		return mMajorVersion < SQL_SERVER_2012_MAJOR_VERSION;
	}

	@Override
	public boolean requiresOrderByForLimit() {
		return true;
	}

	@Override
	public boolean supportsValuesList() {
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
	public boolean requiresOrderByAtRoot() {
		return true;
	}

	@Override
	public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
		if (call.getOperator() == SqlStdOperatorTable.YEAR) {
			unparseYear(writer, call, leftPrec, rightPrec);
		} else if (call.getOperator() == VegaSqlOperatorTable.LENGTH) {
			unparseLength(writer, call, leftPrec, rightPrec);
		} else if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
			// The two operands are re-wrapped in the + operator, so a CONCAT of a and b prints as
			// a + b.
			new SqlBasicCall(MSSQL2008_PLUS_AS_CONCAT, call.getOperandList().toArray(new SqlNode[0]), SqlParserPos.ZERO).unparse(writer, leftPrec, rightPrec);
		}
		else if (call.getOperator() == SqlStdOperatorTable.IS_NOT_TRUE) {
			// The call's operands are written with NOT's syntax, giving NOT x.
			SqlStdOperatorTable.NOT.unparse(writer, call, leftPrec, rightPrec);
		}
		else if (call.getOperator() == SqlStdOperatorTable.OVER) {
			// A new unparser bound to this dialect is created for each OVER call.
			new WindowFunctionUnparser(this).unparseOver(writer, call, leftPrec, rightPrec);
		} else {
			super.unparseCall(writer, call, leftPrec, rightPrec);
		}
	}

	public void unparseYear(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
		// Writes DATEPART(YY, x); the operand is unparsed with zero precedences because the
		// surrounding parentheses already group it.
		writer.print("DATEPART");
		final SqlWriter.Frame frame = writer.startList("(", ")");
		writer.print("YY, ");
		call.operand(0).unparse(writer, 0, 0);
		writer.endList(frame);
	}

	public void unparseLength(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
		// LENGTH becomes LEN(x) in the same way as YEAR.
		writer.print("LEN");
		final SqlWriter.Frame frame = writer.startList("(", ")");
		call.operand(0).unparse(writer, 0, 0);
		writer.endList(frame);
	}

	/**
	 * Builds CASE COUNT(x) WHEN 0 THEN NULL WHEN 1 THEN MIN(x) ELSE a scalar subquery over two
	 * rows END, where x is the first operand of a SqlBasicCall. COUNT skips nulls, so with one
	 * non-null value 5 the result is 5 and with none it is NULL. With two or more values the ELSE
	 * subquery yields two rows, which a scalar subquery may not return, so the statement fails.
	 */
	public SqlNode rewriteSingleValueExpr(SqlNode aggCall) {
		final SqlNode operand = ((SqlBasicCall) aggCall).operand(0);
		final SqlNode countCall = SqlStdOperatorTable.COUNT.createCall(SqlParserPos.ZERO, operand);
		final SqlNode wrappedOperand = SqlStdOperatorTable.MIN.createCall(SqlParserPos.ZERO, operand);
		final SqlLiteral nullLiteral = SqlLiteral.createNull(SqlParserPos.ZERO);
		final SqlCall row = new SqlRowOperator(" ").createCall(null, SqlParserPos.ZERO, SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO));
		// The same one-column row holding literal 0 is used twice, so the VALUES table aliased
		// t1(f1) always has exactly two rows.
		final SqlCall valuesCall = SqlStdOperatorTable.VALUES.createCall(SqlParserPos.ZERO, row, row);
		final SqlNode asCall = SqlStdOperatorTable.AS.createCall(SqlParserPos.ZERO, valuesCall, new SqlIdentifier("t1", SqlParserPos.ZERO), new SqlIdentifier("f1", SqlParserPos.ZERO));
		final SqlNode select = new SqlSelect(SqlParserPos.ZERO, null, null, asCall, null, null, null, SqlNodeList.EMPTY, null, null, null, SqlNodeList.EMPTY);
		return newCaseCall(countCall, nullLiteral, wrappedOperand, select);
	}

	private static SqlNode newCaseCall(SqlNode countCall, SqlNode when0, SqlNode when1, SqlNode elseCall) {
		// The select is wrapped in a scalar subquery for the ELSE branch; the WHEN and THEN lists
		// are filled in matching order, so 0 pairs with when0 and 1 with when1.
		final SqlNodeList subQuery = new SqlNodeList(ImmutableList.of(elseCall), SqlParserPos.ZERO);
		final SqlNode elseExpr = SqlStdOperatorTable.SCALAR_QUERY.createCall(SqlParserPos.ZERO, subQuery);
		final SqlNodeList whenList = new SqlNodeList(SqlParserPos.ZERO);
		whenList.add(SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO));
		whenList.add(SqlLiteral.createExactNumeric("1", SqlParserPos.ZERO));
		SqlNodeList thenList = new SqlNodeList(SqlParserPos.ZERO);
		thenList.add(when0);
		thenList.add(when1);
		SqlNode caseExpr = new SqlCase(SqlParserPos.ZERO, countCall, whenList, thenList, elseExpr);
		LOGGER.debug("SINGLE_VALUE rewritten into [{}]", caseExpr);
		return caseExpr;
	}

	@Override
	public Literal getDatetimeStamp(RelResult theRs, int colOffset) {
		try {
			// Requires a JdbcQueryResult over the SQL Server driver's result set; any other result
			// type fails these casts.
			DateTimeOffset val = (((SQLServerResultSet)((JdbcQueryResult) theRs).getResultSet()).getDateTimeOffset(colOffset));
			Timestamp aTs = val.getTimestamp();
			XMLGregorianCalendar aXmlCal = ValueGenerator.timestampToXmlCal(aTs);
			// setTimezone takes minutes, so an offset of +05:30 is set as 330.
			aXmlCal.setTimezone(val.getMinutesOffset());

			return Values.literal(ValueGenerator.xmlDateTimeWithoutTrailingZeroes(aXmlCal), Datatype.DATETIMESTAMP);
		} catch (SQLException theE) {
			// The checked SQLException is rethrown unchecked as DrasatorException.
			throw new DrasatorException(theE);
		}
	}


	static class Loader extends VegaSqlDialect.Loader {

		@Override
		public SqlDialect.Context contextFromRdf(IRI name, StatementsIndex statements) {
			// Reads back the major version toRdf wrote; no minor version is written or read for
			// this platform.
			int majorVersion = Literal.intValue(statements.lookupLiteral(name, Vocab.DATABASE_MAJOR_VERSION));
			return super.contextFromRdf(name, statements)
				.withDatabaseMajorVersion(majorVersion);
		}
	}
}
