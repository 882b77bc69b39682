/*
 * Adapts Calcite's MySQL dialect: identifiers use backticks, string literals escape backslashes
 * and LENGTH is written as CHAR_LENGTH. CONCAT and window calls go through shared helpers, and
 * JDBC statements stream rows. The major version from the construction context decides
 * supportsWindowFunctions; toRdf writes it and the nested Loader reads it back.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.vega.VegaSqlOperatorTable;
import com.selrobex.drasator.virtual.vega.rdbms.WindowFunctionUnparser;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.calcite.config.Lex;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.MysqlSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;

public class VegaMysqlDialect extends MysqlSqlDialect implements VegaSqlDialect {

	/**
	 * Read by supportsWindowFunctions and written by toRdf.
	 */
	private final int mMajorVersion;

	public VegaMysqlDialect(SqlDialect.Context context) {
		super(context.withIdentifierQuoteString("`"));
		mMajorVersion = context.databaseMajorVersion();
	}

	@Override
	public DatabasePlatform getDb() {
		return DatabasePlatform.MYSQL;
	}

	@Override
	public final SqlNode getCastSpec(RelDataType type) {
		return super.getCastSpec(type);
	}

	@Override
	public void quoteStringLiteral(final StringBuilder buf, final String charsetName, final String val) {
		buf.append(literalQuoteString);
		// backslash is an escape character in MySQL string literals
		buf.append(val.replace("\\", "\\\\").replace(literalEndQuoteString, literalEscapedQuote));
		buf.append(literalEndQuoteString);
	}

	@Override
	public SqlParser.ConfigBuilder getParserConfig() {
		return SqlParser.configBuilder()
			.setLex(Lex.MYSQL);
	}

	@Override
	public Set<Statement> toRdf(IRI subject) {
		return Sets.union(VegaSqlDialect.super.toRdf(subject),
			Collections.singleton(Values.statement(subject, Vocab.DATABASE_MAJOR_VERSION, Values.literal(mMajorVersion))));
	}

	@Override
	public String getDefaultSchema(Connection conn, Properties properties) throws SQLException {
		// The MySQL driver reports the current database as the connection's catalog, so that value
		// is returned as the default schema.
		return conn.getCatalog();
	}

	@Override
	public java.sql.Statement createJdbcStatement(Connection conn) throws SQLException {
		// The driver honours the streaming fetch size only on forward-only, read-only statements
		// like this one.
		java.sql.Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		// makes the MySQL driver stream rows instead of loading the whole result
		stmt.setFetchSize(Integer.MIN_VALUE);
		return stmt;
	}

	@Override
	public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
		if (call.getOperator() == VegaSqlOperatorTable.LENGTH) {
			unparseLength(writer, call, leftPrec, rightPrec);
		} else if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
			VegaSqlDialect.unparsePipesAsConcat(writer, call, leftPrec, rightPrec);
		} else if (call.getOperator() == SqlStdOperatorTable.OVER) {
			new WindowFunctionUnparser(this).unparseOver(writer, call, leftPrec, rightPrec);
		} else {
			super.unparseCall(writer, call, leftPrec, rightPrec);
		}
	}

	public boolean supportsWindowFunctions() {
		// Window functions need major version 8 or later: 5 gives false, 8 gives true.
		return mMajorVersion >= 8;
	}

	public void unparseLength(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
		// CHAR_LENGTH counts characters rather than bytes, which differs for multi-byte text.
		writer.print("CHAR_LENGTH");
		final SqlWriter.Frame frame = writer.startList("(", ")");
		call.operand(0).unparse(writer, 0, 0);
		writer.endList(frame);
	}

	@Override
	public List<String> getIdentifierForTable(RelOptTable theTable) {
		// Keeps only the second element of the qualified name, so [db, orders] becomes [orders]; a
		// name with fewer than two parts throws.
		return Lists.newArrayList(theTable.getQualifiedName().get(1));
	}

	@Override
	public int defaultLimitToUseWithOffset() {
		// Returns the largest int, 2147483647, as the limit to pair with an offset.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean requiresOrderByAtRoot() {
		return true;
	}

	@Override
	public boolean requiresOrderByForRange() {
		return true;
	}

	static class Loader extends VegaSqlDialect.Loader {

		@Override
		public SqlDialect.Context contextFromRdf(IRI name, StatementsIndex graph) {
			// Reads back the major version toRdf wrote and adds it to the inherited context.
			int majorVersion = Literal.intValue(graph.lookupLiteral(name, Vocab.DATABASE_MAJOR_VERSION));
			return super.contextFromRdf(name, graph).withDatabaseMajorVersion(majorVersion);
		}
	}
}
