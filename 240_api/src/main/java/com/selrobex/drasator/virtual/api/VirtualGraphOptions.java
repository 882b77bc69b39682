package com.selrobex.drasator.virtual.api;

import com.selrobex.drasator.metadata.TextIO;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;

import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Options specific to a virtual graph.
 * 
 */
public abstract class VirtualGraphOptions {

	/**
	 * Base URI to use to expand relative URIs in mappings.
	 */
	public static final String BASE_URI = "base";

	/**
	 * Implicit namespaces used for mappings.
	 */
	public static final String NAMESPACES = "namespaces";

	/**
	 * Tables to include in default mappings.
	 */
	public static final String DEFAULT_MAPPING_INCLUDE_TABLES = "default.mapping.include.tables";

	/**
	 * Tables to exclude from default mappings.
	 */
	public static final String DEFAULT_MAPPING_EXCLUDE_TABLES = "default.mapping.exclude.tables";

	/**
	 * Default CSV separator character (e.g., comma, tab, etc.)
	 */
	public static final String CSV_SEPARATOR = "csv.separator";

	/**
	 * Default CSV quote character (e.g., tick, double tick, etc.)
	 */
	public static final String CSV_QUOTE = "csv.quote";

	/**
	 * Default CSV escape character (e.g., tick, double tick, etc.)
	 */
	public static final String CSV_ESCAPE = "csv.escape";

	/**
	 * Default CSV header boolean.
	 *
	 */
	public static final String CSV_HEADER = "csv.header";

	/**
	 * Default CSV skip empty rows boolean.
	 */
	public static final String CSV_SKIP_EMPTY = "csv.skip.empty";
	
	/**
	 * The name of the hash function used to hash key columns
	 */
	public static final String CSV_HASH_FUNCTION = "csv.hash.function";

	/**
	 * Instantiates the RDF term map "rr:class" constant used for the subject of
	 * generated triples.
	 */
	public static final String CSV_CLASS = "csv.class";

	/**
	 * <code>true</code> if generated mappings should use percent encoding for
	 * IRIs.
	 */
	public static final String PERCENT_ENCODE = "percent.encode";

	/**
	 * <code>true</code> if generated mappings should include a schema portion in
	 * IRIs, for instance using table name e.g. http://acme#table#{id} instead of
	 * http://acme#{id}.
	 */
	public static final String SCHEMA_IN_GENERATED_MAPPINGS = "schema.in.generated.mappings";

	/**
	 * How to map the union of graphs / tables.
	 */
	public static final String UNION_STRATEGY = "union.strategy";
	
	/**
	 * How to handle invalid characters in IRIs.
	 */
	public static final String CHARSET_HANDLING = "charset.handling";
	
	/**
	 * SQL parser quoting option
	 */
	public static final String PARSER_SQL_QUOTING = "parser.sql.quoting";
	/**
	 * Possible value for {@value #PARSER_SQL_QUOTING}
	 */
	public static final String PARSER_QUOTING_ANSI = "ANSI";
	
	/**
	 * Supported SQL functions.
	 */
	public static final String SQL_FUNCTIONS = "sql.functions";

	/**
	 * Mapping syntax to use.
	 */
	public static final String MAPPINGS_SYNTAX = "mappings.syntax";

	/**
	 * Mapping format to use.
	 */
	public static final String MAPPINGS_FORMAT = "mappings.format";

	/**
	 * Explain format to use.
	 */
	public static final String EXPLAIN_FORMAT = "explain.format";

	/**
	 * Whether the Virtual Graph is allowed to be unavailable.
	 */
	public static final String ALLOW_UNAVAILABLE = "unavailable.allow";

	/**
	 * The Virtual Graph will be created even if it is not available
	 */
	public static final String FORCE_UNAVAILABLE = "unavailable.force";

	/**
	 * Whether reference object maps are allowed in left joins.
	 */
	public static final String ALLOW_REF_OBJECT_MAP_LEFT_JOIN = "allow.ref.object.map.left.join";

	/**
	 * Returns an implicit namespace definition based on the supplied options
	 */
	public static NamespacesImpl getNamespacesOption(Properties options) {
		String aNS = options.getProperty(NAMESPACES);
		// When the option is set, the parsed namespaces replace Namespaces.DEFAULT entirely rather
		// than adding to it.
		return new NamespacesImpl(aNS == null ? Namespaces.DEFAULT
		                                     : TextIO.forSet(Namespace.class).read(aNS));
	}

	public static void setNamespacesOption(Properties options, Namespaces namespaces) {
		// Sorting by natural order makes the written string the same for a given set, whatever the
		// iteration order.
		String namespacesString = TextIO.forSet(Namespace.class)
		                                .write(StreamSupport.stream(namespaces.spliterator(), false)
		                                                    .sorted()
		                                                    .collect(Collectors.toList()));

		// Replaces any namespaces already stored in the options.
		options.setProperty(NAMESPACES, namespacesString);
	}

	/**
	 * Returns <code>true</code> if virtual graph should be loaded
	 * even if it is not available.
	 */
	public static boolean isAllowUnavailable(Properties options) {
		// Only "true" (ignoring case) enables this. Values like "yes" or "1" read as false.
		return Boolean.parseBoolean(options.getProperty(ALLOW_UNAVAILABLE, "false"));
	}

	/**
	 * Returns <code>true</code> if virtual graph should be created
	 * even if it is unavailable.
	 */
	public static boolean isForceUnavailable(Properties options) {
		// Same parsing as isAllowUnavailable: absent or any non-"true" value gives false.
		return Boolean.parseBoolean(options.getProperty(FORCE_UNAVAILABLE, "false"));
	}
	

	/**
	 * Returns <code>true</code> if the generated mappings should percent encode illegal
	 * IRI characters.
	 */
	public static boolean isPercentEncode(Properties options) {
		// Defaults to true when absent, but any present value other than "true", such as "1",
		// turns encoding off.
		return Boolean.parseBoolean(options.getProperty(PERCENT_ENCODE, "true"));
	}

	/**
	 * Returns <code>true</code> if charset handling is enabled.
	 */
	public static boolean isCharsetHandling(Properties options) {
		// Same rule as isPercentEncode: enabled when absent, disabled by any present non-"true"
		// value.
		return Boolean.parseBoolean(options.getProperty(CHARSET_HANDLING, "true"));
	}

	/**
	 * Returns the base URI from the supplied options, or a default one if it is not set.
	 * 
	 * @param options connection options (properties)
	 * @return the base URI
	 */
	public static String getBaseUriOption(Properties options) {
		// This fallback is used only when BASE_URI is absent. An empty value is returned as is.
		return options.getProperty(BASE_URI, "http://api.example/");
	}

	/**
	 * Returns true if the generated mappings should have schema (table) name in the IRIs
	 */
	public static boolean isSchemaInIris(Properties options, boolean defaultValue) {
		// The caller's default applies only when the option is absent. A present non-"true" value
		// gives false.
		return Boolean.parseBoolean(options.getProperty(SCHEMA_IN_GENERATED_MAPPINGS, Boolean.toString(defaultValue)));
	}

	/**
	 * Return <code>true</code> if SQL parser option {@value #PARSER_SQL_QUOTING}
	 * is set to {@value #PARSER_QUOTING_ANSI}
	 */
	public static boolean isParserQuotingAnsi(final Properties options) {
		// Comparison ignores case, so "ansi" also matches. An absent option gives false.
		return PARSER_QUOTING_ANSI.equalsIgnoreCase(options.getProperty(PARSER_SQL_QUOTING));
	}

	/**
	 * Instantiates the RDF term map "rr:class" constant used for the subject of
	 * generated triples.
	 */
	public static IRI getSubjectClass(Properties options) {
		final String subjectClass = options.getProperty(CSV_CLASS);
		// Returns null when CSV_CLASS is unset, so callers must handle a missing subject class.
		return subjectClass == null
		             ? null
		             : Values.iri(subjectClass);
	}
}
