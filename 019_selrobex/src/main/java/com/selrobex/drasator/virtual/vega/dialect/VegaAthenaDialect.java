/*
 * Adapts the Hive SQL dialect to Athena. Casts omit character sets, and string literals are quoted
 * without a charset prefix. The capability flags turn off primary and foreign keys and cardinality
 * estimates, and require offsets to be applied manually. The default schema is read from the JDBC
 * URL in the options, and the parser settings lowercase every identifier, quoted or not.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.dialect.HiveSqlDialect;
import org.apache.calcite.sql.parser.SqlParser;

public class VegaAthenaDialect extends HiveSqlDialect implements VegaSqlDialect {
	
	/**
	 * Captures the text after the last "Schema=" up to the next semicolon; for example,
	 * "...;Schema=sales;Region=x" yields "sales".
	 */
	private static final Pattern SCHEMA_PATTERN = Pattern.compile(".*Schema=([^;]*)(;.*)?");

	public VegaAthenaDialect(final SqlDialect.Context context) {
		super(context);
	}

	@Override
	public DatabasePlatform getDb() {
		return DatabasePlatform.ATHENA;
	}

	@Override
	public SqlNode getCastSpec(final RelDataType type) {
		return noCharSetCast(type);
	}

	@Override
	public void quoteStringLiteral(final StringBuilder buf, final String charsetName, final String val) {
		buf.append(literalQuoteString);
		// The charset name is ignored; each embedded end quote is replaced by the escaped form, so
		// the value cannot close the literal early.
		buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
		buf.append(literalEndQuoteString);
	}

	@Override
	public boolean supportsValuesList() {
		return true;
	}

	@Override
	public boolean requiresManualOffset() {
		return true;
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
	public String getDefaultSchema(Connection conn, Properties options) {
		String url = options.getProperty("jdbc.url");
		Matcher matcher = SCHEMA_PATTERN.matcher(url);
		// An absent or empty Schema value falls back to "default".
		return matcher.matches() && !matcher.group(1).isEmpty() ? matcher.group(1) : "default";
	}

	@Override
	public SqlParser.ConfigBuilder getParserConfig() {
		return SqlParser.configBuilder()
				.setUnquotedCasing(Casing.TO_LOWER)
				.setQuotedCasing(Casing.TO_LOWER)
				.setQuoting(Quoting.DOUBLE_QUOTE)
				.setCaseSensitive(false);
	}

	@Override
	public boolean providesCardinalityEstimates() {
		return false;
	}

	@Override
	public List<String> getCancellationMessages() {
		// A fresh list is built on each call, so callers may modify it.
		List<String> messages = new ArrayList<>();
		messages.add("Query execution got cancelled for this query");
		return messages;
	}

}
