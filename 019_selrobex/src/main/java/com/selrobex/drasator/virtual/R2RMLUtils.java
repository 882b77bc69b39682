package com.selrobex.drasator.virtual;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.virtual.vega.CoalescingTermMap;
import com.selrobex.drasator.virtual.vega.VarTypeTermMap;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import eu.raltefen.api.mapping.LogicalTable;
import eu.raltefen.api.mapping.MappingFactory;
import eu.raltefen.api.mapping.ObjectMap;
import eu.raltefen.api.mapping.PredicateMap;
import eu.raltefen.api.mapping.R2RMLMappingManager;
import eu.raltefen.api.mapping.SQLTable;
import eu.raltefen.api.mapping.SubjectMap;
import eu.raltefen.api.mapping.Template;
import eu.raltefen.api.mapping.TermMap;
import eu.raltefen.api.mapping.impl.sesame.SesameR2RMLMappingManagerFactory;

import it.unibz.inf.ontop.model.BNode;
import it.unibz.inf.ontop.model.Constant;
import it.unibz.inf.ontop.model.Predicate;
import it.unibz.inf.ontop.model.Predicate.COL_TYPE;
import it.unibz.inf.ontop.model.URIConstant;
import it.unibz.inf.ontop.model.ValueConstant;
import it.unibz.inf.ontop.parser.EncodeForURI;
import it.unibz.inf.ontop.utils.JdbcTypeMapper;

import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.openrdf.model.IRI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.XMLSchema;

public class R2RMLUtils {

	/**
	 * Fixed JDBC-to-XSD table, separate from the COL_TYPE route in mapJDBCType, so the two can
	 * give different types for one column. NUMERIC and DECIMAL become double, and binary and LOB
	 * types become string. The builder rejects a duplicate key when the class loads.
	 */
	public static final ImmutableMap<Integer, IRI> JDBC_TO_XSD_TYPES = ImmutableMap.<Integer, IRI>builder()
		.put(Types.BIT, Datatype.INTEGER.iri())
		.put(Types.TINYINT, Datatype.INTEGER.iri())
		.put(Types.SMALLINT, Datatype.INTEGER.iri())
		.put(Types.INTEGER, Datatype.INTEGER.iri())
		.put(Types.BIGINT, Datatype.INTEGER.iri())
		.put(Types.ROWID, Datatype.INTEGER.iri())

		.put(Types.FLOAT, Datatype.DOUBLE.iri())
		.put(Types.REAL, Datatype.DOUBLE.iri())
		.put(Types.DOUBLE, Datatype.DOUBLE.iri())
		.put(Types.NUMERIC, Datatype.DOUBLE.iri())
		.put(Types.DECIMAL, Datatype.DOUBLE.iri())

		.put(Types.CHAR, Datatype.STRING.iri())
		.put(Types.VARCHAR, Datatype.STRING.iri())
		.put(Types.LONGVARCHAR, Datatype.STRING.iri())
		.put(Types.NCHAR, Datatype.STRING.iri())
		.put(Types.NVARCHAR, Datatype.STRING.iri())
		.put(Types.LONGNVARCHAR, Datatype.STRING.iri())
		.put(Types.BINARY, Datatype.STRING.iri())
		.put(Types.VARBINARY, Datatype.STRING.iri())
		.put(Types.LONGVARBINARY, Datatype.STRING.iri())
		.put(Types.BLOB, Datatype.STRING.iri())
		.put(Types.CLOB, Datatype.STRING.iri())
		.put(Types.NCLOB, Datatype.STRING.iri())
		.put(Types.SQLXML, Datatype.STRING.iri())

		.put(Types.DATE, Datatype.DATE.iri())
		.put(Types.TIME, Datatype.TIME.iri())
		.put(Types.TIME_WITH_TIMEZONE, Datatype.TIME.iri())
		.put(Types.TIMESTAMP, Datatype.DATETIME.iri())
		.put(Types.TIMESTAMP_WITH_TIMEZONE, Datatype.DATETIMESTAMP.iri())

		.put(Types.BOOLEAN, Datatype.BOOLEAN.iri())
		.build();

	/**
	 * One shared manager and factory serve every term map built in this class.
	 */
	public static final R2RMLMappingManager MANAGER = new SesameR2RMLMappingManagerFactory().getR2RMLMappingManager();

	public static final MappingFactory FACTORY = MANAGER.getMappingFactory();

	/**
	 * This prefix and REPLACE_SUFFIX together wrap an expression in 19 nested REPLACE calls, one
	 * per pair in the suffix. Both must match the generated SQL character for character; otherwise
	 * the strip below silently does nothing.
	 */
	private static final String REPLACE_PREFIX = Strings.repeat("REPLACE(", 19);
	private static final String REPLACE_SUFFIX =
		", ' ', '%20'), '!', '%21'), '''', '%22'), '#', '%23'), '$', '%24'), '&', '%26'), '(', '%28'), ')', '%29'), '*', '%2A'), '+', '%2B'), ',', '%2C'), '/', '%2F'), ':', '%3A'), ';', '%3B'), '=', '%3D'), '?', '%3F'), '@', '%40'), '[', '%5B'), ']', '%5D')";

	private static final JdbcTypeMapper TYPE_MAPPER = new JdbcTypeMapper();

	/**
	 * Keyed by Ontop column type. LITERAL_LANG is listed here, but convertOntopConstant handles it
	 * before the lookup.
	 */
	static final Map<Predicate.COL_TYPE, IRI> DATATYPES = ImmutableMap.<Predicate.COL_TYPE, IRI>builder()
		.put(Predicate.COL_TYPE.BOOLEAN, XMLSchema.BOOLEAN)
		.put(Predicate.COL_TYPE.DATETIME, XMLSchema.DATETIME)
		.put(Predicate.COL_TYPE.DATETIME_STAMP, Datatype.DATETIMESTAMP.iri())
		.put(Predicate.COL_TYPE.DECIMAL, XMLSchema.DECIMAL)
		.put(Predicate.COL_TYPE.DOUBLE, XMLSchema.DOUBLE)
		.put(Predicate.COL_TYPE.FLOAT, XMLSchema.FLOAT)
		.put(Predicate.COL_TYPE.INTEGER, XMLSchema.INTEGER)
		.put(Predicate.COL_TYPE.NON_NEGATIVE_INTEGER, XMLSchema.NON_NEGATIVE_INTEGER)
		.put(Predicate.COL_TYPE.NEGATIVE_INTEGER, XMLSchema.NEGATIVE_INTEGER)
		.put(Predicate.COL_TYPE.POSITIVE_INTEGER, XMLSchema.POSITIVE_INTEGER)
		.put(Predicate.COL_TYPE.NON_POSITIVE_INTEGER, XMLSchema.NON_POSITIVE_INTEGER)
		.put(Predicate.COL_TYPE.UNSIGNED_INT, XMLSchema.UNSIGNED_INT)
		.put(Predicate.COL_TYPE.INT, XMLSchema.INT)
		.put(Predicate.COL_TYPE.LONG, XMLSchema.LONG)
		.put(Predicate.COL_TYPE.LITERAL, XMLSchema.STRING)
		.put(Predicate.COL_TYPE.STRING, XMLSchema.STRING)
		.put(Predicate.COL_TYPE.DATE, XMLSchema.DATE)
		.put(Predicate.COL_TYPE.TIME, XMLSchema.TIME)
		.put(Predicate.COL_TYPE.YEAR, XMLSchema.GYEAR)
		.put(Predicate.COL_TYPE.LITERAL_LANG, RDF.LANGSTRING)
		.build();

	/**
	 * Removes the REPLACE wrapping and leaves the inner column expression. Only exact copies of
	 * the prefix and suffix are removed; other text is left as is.
	 */
	static String sanitizeOntopSql(String theSQL) {
		return theSQL.replace(REPLACE_PREFIX, "")
			.replace(REPLACE_SUFFIX, "");
	}

	static Value convertOntopConstant(Constant c) {
		if (c == null) {
			return null;
		}

		if (c instanceof BNode) {
			return Values.bnode(c.getValue());
		}
		else if (c instanceof URIConstant) {
			return Values.iri(c.getValue());
		}
		else if (c instanceof ValueConstant) {
			ValueConstant literal = (ValueConstant) c;

			COL_TYPE col_type = literal.getType();

			// Handled before the DATATYPES lookup so the language tag is kept; a plain datatype
			// lookup would drop it.
			if (col_type == COL_TYPE.LITERAL_LANG) {
				return Values.literal(c.getValue(), literal.getLanguage());
			}
			else {
				IRI datatype = DATATYPES.get(col_type);
				if (datatype == null) {
					// An unmapped COL_TYPE fails here instead of producing an untyped literal.
					throw new RuntimeException("Found unknown TYPE for constant: " + c + " with COL_TYPE=" + col_type);
				}
				else {
					return Values.literal(c.getValue(), datatype);
				}
			}
		}

		// A constant of any other kind yields null, the same result as null input.
		return null;
	}

	public static IRI mapJDBCType(final int jdbcType) {
		final COL_TYPE aColType = TYPE_MAPPER.getPredicate(jdbcType);
		// Falls back to xsd:string when the mapper returns a type missing from DATATYPES.
		return DATATYPES.getOrDefault(aColType, XMLSchema.STRING);
	}

	public static String percentEncode(String pe) {
		// Replaces each entry's value with its key, in the table's iteration order, so an earlier
		// replacement can feed a later one.
		for (Map.Entry<String, String> e : EncodeForURI.TABLE.entrySet()) {
			pe = pe.replace(e.getValue(), e.getKey());
		}

		return pe;
	}

	/**
	 * Create a new term map that maps to a value in the given column in raw format, as it exists in the DB.
	 *
	 * @param theColumn the name of the column
	 * @return the TermMap that corresponds to the raw term in the columnn.
	 */
	public static ObjectMap newColumnTermMap(String theColumn) {
		return FACTORY.createObjectMap(TermMap.TermMapType.COLUMN_VALUED, theColumn);
	}

	/**
	 * Create a new TermMap that maps to the value in the given column interpreted as the given data type.
	 *
	 * @param theColumn   The column managed by this term map.
	 * @param theDatatype The datatype the column should be interpreted as.
	 * @return the TermMap for the given column and datatype.
	 */
	public static ObjectMap newColumnTermMap(String theColumn, IRI theDatatype) {
		return newColumnTermMap(theColumn, theDatatype, null);
	}

	/**
	 * Create a new TermMap that maps to the value in the given column interpreted as the given data type.
	 *
	 * @param theColumn   The column managed by this term map.
	 * @param theDatatype The datatype the column should be interpreted as.
	 * @param theLang     the language of a literal, or null
	 * @return the TermMap for the given column, datatype, and optional language.
	 */
	public static ObjectMap newColumnTermMap(String theColumn, IRI theDatatype, String theLang) {
		final ObjectMap aOm = FACTORY.createObjectMap(TermMap.TermMapType.COLUMN_VALUED, theColumn);

		// Datatype and language are applied only when the new map is judged a literal. The
		// language is set after the datatype.
		if (isLiteral(aOm)) {
			aOm.setDatatype(theDatatype);
			if (theLang != null) {
				aOm.setLanguageTag(theLang);
			}
		}

		return aOm;
	}

	/**
	 * Create a new TermMap that maps to the constant value provided.
	 *
	 * @param constant the String value to map to
	 * @return the TermMap for the given constant.
	 */
	public static TermMap newConstantTermMap(String constant) {
		return FACTORY.createObjectMap(TermMap.TermMapType.CONSTANT_VALUED, constant);
	}

	/**
	 * Create a new TermMap that maps to the constant value provided.
	 *
	 * @param constant the String value to map to
	 * @param datatype the datatype of the constant value
	 * @return the TermMap for the given constant.
	 */
	public static TermMap newConstantTermMap(String constant, IRI datatype) {
		final ObjectMap aOm = FACTORY.createObjectMap(TermMap.TermMapType.CONSTANT_VALUED, constant);
		aOm.setDatatype(datatype);

		return aOm;
	}

	/**
	 * Create a new template term map from the template of the given term map, using the given field names as its columns.
	 *
	 * @param theTermMap    the term map whose template and term type are used
	 * @param newFieldNames the column names of the new template, in order
	 * @return the new template term map
	 */
	public static TermMap newTemplateTermMapReplaceFields(TermMap theTermMap, List<String> newFieldNames) {
		final Template aTemplate = FACTORY.createTemplate(theTermMap.getTemplateString());

		// create a new template with the new column names
		for (int i = 0; i < newFieldNames.size(); i++) {
			// Positions are taken from the list index, so newFieldNames must follow the template's
			// column order. Only the term type is carried over; datatype and language are not.
			aTemplate.addColumnName(i, newFieldNames.get(i));
		}

		final ObjectMap aOm = FACTORY.createObjectMap(aTemplate);
		aOm.setTermType(theTermMap.getTermType(IRI.class));
		return aOm;
	}

	public static TermMap newTemplateTermMap(String templateString) {
		final Template t = FACTORY.createTemplate(templateString);
		final ObjectMap om = FACTORY.createObjectMap(t);
		if (!templateString.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*:\\S.*")) {
			om.setTermType(RR.ontology().Literal);
			om.setDatatype(Datatype.STRING.iri());
		}

		return om;
	}

	public static String getLangTag(TermMap theTermMap) {
		if (theTermMap instanceof ObjectMap) {
			return ((ObjectMap) theTermMap).getLanguageTag();
		}

		return null;
	}

	/**
	 * If the lang tag for this term map represents a language column.
	 *
	 * @return the column if this term map represents a language in a column
	 */
	public static String getLangColumn(TermMap theTermMap) {
		String aLang = getLangTag(theTermMap);

		// Only a tag that is wholly wrapped in braces names a column. "{lang}" gives "lang"; a
		// fixed tag such as "en" gives null.
		if (aLang != null && aLang.matches("\\{.*\\}")) {
			return aLang.substring(0, aLang.length() - 1).substring(1);
		}

		return null;
	}

	/**
	 * Return the number of segements of space between fields in this term map.
	 *
	 * @return the number of string segments between each column value
	 */
	public static int termMapStringSegmentCount(TermMap theTermMap) {
		// Column count, plus one for trailing text after the last column. "x/{a}/{b}" gives 2;
		// "x/{a}.html" gives 1 + 1 = 2.
		return theTermMap.getTemplate().getColumnNames().size()
			+ (theTermMap.getTemplateString().endsWith("}") ? 0 : 1);
	}

	/**
	 * Return the source fields needed to generate the TermMap's value.
	 */
	public static Stream<String> termMapFields(TermMap tm) {
		switch (termMapType(tm)) {
			case VARTYPE:
				VarTypeTermMap vtm = (VarTypeTermMap) tm;
				// The type field always comes first, then the value field.
				return Stream.of(vtm.getTypeField(), vtm.getValueField());

			case COALESCING:
				CoalescingTermMap ctm = (CoalescingTermMap) tm;
				// The field list may contain duplicates when both maps use the same column.
				return Stream.concat(termMapFields(ctm.mTermMap1), termMapFields(ctm.mTermMap2));

			case COLUMN:
				String aLangCol = getLangColumn(tm);

				if (aLangCol != null) {
					// The language column follows the value column.
					return Stream.of(tm.getColumn(), aLangCol);
				}

				return Stream.of(tm.getColumn());

			case TEMPLATE:
				return tm.getTemplate().getColumnNames().stream();

			case CONSTANT:
				return Stream.empty();

			default:
				throw new IllegalArgumentException("Unknown term map type: " + tm);
		}
	}

	public static IRI termMapDatatype(TermMap theTermMap) {
		if (theTermMap instanceof SubjectMap) {
			IRI aTermType = theTermMap.getTermType(IRI.class);
			if (aTermType.equals(RR.ontology().BlankNode)) {
				return RR.ontology().BlankNode;
			}
			else {
				return RR.ontology().IRI;
			}
		}
		else if (theTermMap instanceof ObjectMap) {
			IRI aDatatype = ((ObjectMap) theTermMap).getDatatype(IRI.class);

			if (aDatatype == null) {
				IRI aTermType = theTermMap.getTermType(IRI.class);
				if (aTermType.equals(RR.ontology().IRI)) {
					return RR.ontology().IRI;
				}
				else if (aTermType.equals(RR.ontology().BlankNode)) {
					return RR.ontology().BlankNode;
				}
				else {
					// An object map with no datatype and a literal term type is treated as
					// xsd:string.
					return Datatype.STRING.iri();
				}
			}
			else {
				return aDatatype;
			}
		}
		else if (theTermMap instanceof PredicateMap) {
			return RR.ontology().IRI;
		}
		else if (theTermMap instanceof CoalescingTermMap) {
			// Only the first map's datatype is reported; the second map is assumed to produce the
			// same type.
			return termMapDatatype(((CoalescingTermMap) theTermMap).mTermMap1);
		}
		else if (theTermMap instanceof VarTypeTermMap) {
			throw new IllegalArgumentException("Cannot determine type of VarTypeTermMap until query evaluation: " + theTermMap);
		}

		throw new IllegalArgumentException("Unrecognized term map type: " + theTermMap);
	}

	/**
	 * @return if this TermMap represents a literal attribute.
	 */
	public static boolean isLiteral(TermMap theTermMap) {
		IRI aDataType = termMapDatatype(theTermMap);
		// Compared by identity, so only the RR vocabulary instances returned by termMapDatatype
		// count as non-literal. An equal IRI obtained elsewhere counts as a literal.
		return aDataType != RR.ontology().IRI
			&& aDataType != RR.ontology().BlankNode;
	}

	public static String logicalTableToString(LogicalTable t) {
		if (t instanceof SQLTable) {
			return ((SQLTable) t).getSQLTableName();
		}
		else {
			// Any table that is not an SQLTable is shown as its SQL query.
			return t.getSQLQuery();
		}
	}

	public static String termMapToString(TermMap theTermMap) {
		Preconditions.checkNotNull(theTermMap);

		TermMapType type = termMapType(theTermMap);

		// Returned early because termMapDatatype throws for a VarTypeTermMap.
		switch (type) {
			case VARTYPE:
			case COALESCING:
				return theTermMap.toString();
		}

		final StringBuilder aString = new StringBuilder();

		IRI aTermtype = theTermMap.getTermType(IRI.class);

		if (aTermtype.equals(RR.ontology().BlankNode)) {
			aString.append("_:");
		}

		switch (theTermMap.getTermMapType()) {
			case COLUMN_VALUED:
				aString.append(String.format("COLUMN(%s)", theTermMap.getColumn()));
				break;

			case CONSTANT_VALUED:
				aString.append(String.format("CONSTANT(%s)", theTermMap.getConstant()));
				break;

			case TEMPLATE_VALUED:
				aString.append(String.format("TEMPLATE(%s)", theTermMap.getTemplateString()));
				break;

			default:
				aString.append("<unknown>");
				break;
		}

		if (!(aTermtype.equals(RR.ontology().IRI) || aTermtype.equals(RR.ontology().BlankNode))) {
			String aLang = getLangTag(theTermMap);

			if (aLang != null) {
				aString.append("@").append(aLang);
			}
			else {
				// The XSD namespace is shortened to "xsd:", e.g. "COLUMN(name)^^xsd:string".
				aString.append("^^")
					.append(termMapDatatype(theTermMap).toString()
						.replaceAll("http://www.w3.org/2001/XMLSchema#", "xsd:"));
			}
		}

		return aString.toString();
	}

	public enum TermMapType {
		COLUMN,
		CONSTANT,
		TEMPLATE,
		COALESCING,
		VARTYPE;
	}

	public static TermMapType termMapType(TermMap t) {
		Preconditions.checkNotNull(t);

		// Checked before getTermMapType so the two custom subclasses are recognised first. Any
		// other term map type falls through to the exception.
		if (t instanceof CoalescingTermMap) {
			return TermMapType.COALESCING;
		}
		else if (t instanceof VarTypeTermMap) {
			return TermMapType.VARTYPE;
		}
		else {
			switch (t.getTermMapType()) {
				case COLUMN_VALUED:
					return TermMapType.COLUMN;
				case CONSTANT_VALUED:
					return TermMapType.CONSTANT;
				case TEMPLATE_VALUED:
					return TermMapType.TEMPLATE;
			}
		}

		throw new IllegalArgumentException("unknown term map type");
	}

	/**
	 * Generate a new TermMap from an existing termMap with the given fields replaced.
	 *
	 * @param theTermMap         the term map that should have its fields replaced
	 * @param theOldToNewFieldNames a mapping of the old field name to its new name
	 * @return a new term map from the existing term map with all of the old field names replaced by the new ones
	 */
	public static TermMap replaceFieldNames(TermMap theTermMap, Map<String, String> theOldToNewFieldNames) {
		Preconditions.checkNotNull(theTermMap);
		Preconditions.checkNotNull(theOldToNewFieldNames);

		switch (R2RMLUtils.termMapType(theTermMap)) {
			case VARTYPE:
				return ((VarTypeTermMap) theTermMap).replaceFields(theOldToNewFieldNames);

			case COALESCING:
				CoalescingTermMap aCoalescingTermMap = (CoalescingTermMap) theTermMap;
				return new CoalescingTermMap(
					replaceFieldNames(aCoalescingTermMap.mTermMap1, theOldToNewFieldNames),
					replaceFieldNames(aCoalescingTermMap.mTermMap2, theOldToNewFieldNames));

			case COLUMN:
				// The map is rebuilt only when the value column is renamed. Renaming only the
				// language column leaves the map unchanged.
				if (theOldToNewFieldNames.containsKey(theTermMap.getColumn())) {
					String aLang = getLangTag(theTermMap);
					if (aLang != null) {
						// A "{col}" tag is rewritten only when its column is in the map; otherwise
						// the old tag carries over.
						String aLangCol = theOldToNewFieldNames.get(getLangColumn(theTermMap));
						if (aLangCol != null) {
							aLang = "{" + aLangCol + "}";
						}
					}

					if (!isLiteral(theTermMap)) {
						final ObjectMap aOm = R2RMLUtils.newColumnTermMap(theOldToNewFieldNames.get(theTermMap.getColumn()));
						aOm.setTermType(theTermMap.getTermType(IRI.class));
						return aOm;
					}

					return R2RMLUtils.newColumnTermMap(
						theOldToNewFieldNames.get(theTermMap.getColumn()),
						R2RMLUtils.termMapDatatype(theTermMap),
						aLang
					);
				}
				else {
					return theTermMap;
				}

			case TEMPLATE:
				List<String> newFieldNames =
					theTermMap.getTemplate().getColumnNames().stream()
						.map(n -> theOldToNewFieldNames.getOrDefault(n, n))
						.collect(Collectors.toList());

				return R2RMLUtils.newTemplateTermMapReplaceFields(theTermMap, newFieldNames);

			case CONSTANT:
				return theTermMap;

			default:
				throw new IllegalArgumentException(theTermMap.toString());
		}
	}

	/**
	 * The fields are set when VOCAB is constructed, so ontology() always returns the same
	 * instances. isLiteral relies on that identity.
	 */
	public static class RR extends Vocabulary {
		private static final RR VOCAB = new RR();

		private RR() {
			super("http://www.w3.org/ns/r2rml#", DrasatorValueFactory.instance());
		}

		public static RR ontology() {
			return VOCAB;
		}

		public final IRI IRI = term("IRI");
		public final IRI Literal = term("Literal");
		public final IRI BlankNode = term("BlankNode");
	}
}
