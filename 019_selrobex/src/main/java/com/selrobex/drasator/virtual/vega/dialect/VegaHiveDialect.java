/*
 * Adapts Calcite's Hive dialect to the Vega layer. Identifiers are quoted with backticks and
 * literals escape backslashes, the flags report which features the platform lacks, and a few calls
 * are rewritten while SQL is unparsed. The database major and minor versions come from the
 * construction context. They are written out by toRdf and read back by the nested Loader, so both
 * must keep using the same vocabulary terms.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.vega.RelUnions;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Set;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlBasicTypeNameSpec;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.HiveSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeName;

public class VegaHiveDialect extends HiveSqlDialect implements VegaSqlDialect {

	/**
	 * Kept only so toRdf can record it; nothing else in this class reads either version.
	 */
	private final int mMajorVersion;
	private final int mMinorVersion;

	VegaHiveDialect(SqlDialect.Context context) {
		// Identifiers are quoted with backticks, and a quote inside a string literal is written as
		// a backslash followed by the quote, the form quoteStringLiteral substitutes.
		super(context.withIdentifierQuoteString("`").withLiteralEscapedQuoteString("\\'"));
		mMajorVersion = context.databaseMajorVersion();
		mMinorVersion = context.databaseMinorVersion();
	}

	@Override
	public boolean providesCardinalityEstimates() {
		return false;
	}

	@Override
	public DatabasePlatform getDb() {
		return DatabasePlatform.HIVE;
	}

	@Override
	public void quoteStringLiteral(final StringBuilder buf, final String charsetName, final String val) {
		buf.append(literalQuoteString);
		// backslash is an escape character in Hive string literals
		buf.append(val.replace("\\", "\\\\").replace(literalEndQuoteString, literalEscapedQuote));
		buf.append(literalEndQuoteString);
	}

	@Override
	public boolean supportsPrimaryKeys() {
		return false;
	}

	@Override
	public boolean supportsForeignKeys() {
		return false;
	}

	@Override
	public boolean supportsGroupingJoins() {
		return false;
	}

	@Override
	public boolean supportsQueryCancellation() {
		return true;
	}

	@Override
	public String getColumnLabel(ResultSetMetaData theMetadata, int theColumn) throws SQLException {
		// The greedy pattern drops everything up to the last dot, so a label reported as t.name or
		// db.t.name becomes name.
		return VegaSqlDialect.super.getColumnLabel(theMetadata, theColumn).replaceAll(".*\\.", "");
	}

	@Override
	public SqlNode getCastSpec(RelDataType type) {
		return noCharSetCast(type);
	}

	@Override
	public SqlParser.ConfigBuilder getParserConfig() {
		// Quoted and unquoted identifiers are both folded to lower case and matching ignores case,
		// so `Name` and name parse as the same column.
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
		// Every strategy is accepted; COALESCED and the default branch both return true.
		switch (theUnionStrategy) {
			case COALESCED:
				return true;
			default:
				return true;
		}
	}

	@Override
	public Set<Statement> toRdf(IRI subject) {
		// Adds the two version statements to the inherited description; Guava's union is a view
		// over both sets, not a copy.
		return Sets.union(VegaSqlDialect.super.toRdf(subject), Sets.newHashSet(
			Values.statement(subject, Vocab.DATABASE_MAJOR_VERSION, Values.literal(mMajorVersion)),
			Values.statement(subject, Vocab.DATABASE_MINOR_VERSION, Values.literal(mMinorVersion))
		));
	}

	@Override
	public void unparseCall(final SqlWriter writer, final SqlCall call, final int leftPrec, final int rightPrec) {
		if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
			VegaSqlDialect.unparsePipesAsConcat(writer, call, leftPrec, rightPrec);
		}
		else if (call.getOperator() == SqlStdOperatorTable.IS_NOT_TRUE) {
			// The call's own operands are written with NOT's syntax, giving NOT x.
			SqlStdOperatorTable.NOT.unparse(writer, call, leftPrec, rightPrec);
		}
		// untyped NULL operands of AND / OR are cast to boolean
		else if ((call.getOperator() == SqlStdOperatorTable.OR || call.getOperator() == SqlStdOperatorTable.AND) &&
			call.getOperandList().stream()
				.anyMatch((op) -> op instanceof SqlLiteral && ((SqlLiteral) op).getValue() == null)) {

			// Only reached when at least one operand is a literal whose value is null. Example: x
			// AND NULL is rebuilt as x AND CAST(NULL AS BOOLEAN), with the other operands kept in
			// their order.
			SqlParserPos pos = call.getParserPosition();
			SqlNodeList castedOperands = new SqlNodeList(pos);
			for (SqlNode op : call.getOperandList()) {
				if (op instanceof SqlLiteral && ((SqlLiteral) op).getValue() == null) {

					// null::boolean
					SqlBasicTypeNameSpec typeNameSpec =
						new SqlBasicTypeNameSpec(SqlTypeName.BOOLEAN, SqlTypeName.BOOLEAN.getMinPrecision(),
							SqlTypeName.BOOLEAN.getDefaultScale(), null, SqlParserPos.ZERO);

					SqlDataTypeSpec sqlDataTypeSpec = new SqlDataTypeSpec(typeNameSpec, SqlParserPos.ZERO);

					castedOperands.add(SqlStdOperatorTable.CAST.createCall(pos, op, sqlDataTypeSpec));
				} else {
					castedOperands.add(op);
				}
			}

			// The rebuilt call keeps the same operator, so AND stays AND and OR stays OR, and
			// Hive's own unparser then writes it.
			SqlCall newCall = call.getOperator().createCall(castedOperands);

			super.unparseCall(writer, newCall, leftPrec, rightPrec);
		} else {
			super.unparseCall(writer, call, leftPrec, rightPrec);
		}
	}

	static class Loader extends VegaSqlDialect.Loader {

		@Override
		public SqlDialect.Context contextFromRdf(IRI name, StatementsIndex statements) {
			// Reads back the versions toRdf wrote for this dialect and adds them to the inherited
			// context.
			int majorVersion = Literal.intValue(statements.lookupLiteral(name, Vocab.DATABASE_MAJOR_VERSION));
			int minorVersion = Literal.intValue(statements.lookupLiteral(name, Vocab.DATABASE_MINOR_VERSION));
			return super.contextFromRdf(name, statements)
				.withDatabaseMajorVersion(majorVersion)
				.withDatabaseMinorVersion(minorVersion);
		}
	}
}
