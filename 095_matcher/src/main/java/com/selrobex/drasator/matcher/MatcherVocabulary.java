package com.selrobex.drasator.matcher;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Vocabulary for Matcher requests and results. The IRI constants name predicates and classes. The
 * *_STR constants are plain strings, not IRIs: short names like csvSeparator, or dotted keys like
 * matcher.lexical.similarity.weight. MATCHER_SERVICE_METHOD_PATH is an HTTP path, not a term.
 */
public final class MatcherVocabulary {
    
    /**
     * Every IRI here is NS plus a local name. For example, SOURCE is tag:drasator:api:match:source
     * and CONF is tag:drasator:api:match:configuration. Requests must use these IRIs exactly,
     * including case (AutoCreate and TypeMatch are capitalised, matchScore is not). Changing NS
     * changes every predicate a client must send.
     */
    public static final String NS = "tag:drasator:api:match:";

    /**
	 * An IRI describing the source of the match
	 */
	public static final IRI SOURCE = Values.iri(NS, "source");

    /**
	 * An IRI describing the target of the match
	 */
	public static final IRI TARGET = Values.iri(NS, "target");

    /**
	 * An IRI describing the source tables of the match
	 */
	public static final IRI SOURCE_TABLE = Values.iri(NS, "sourceTable");

    /**
	 * An IRI describing the target types of the match
	 */
	public static final IRI TARGET_TYPE = Values.iri(NS, "targetType");

    /**
	 * An IRI describing the autocreation of a target file
	 */
	public static final IRI AUTO_CREATE = Values.iri(NS, "AutoCreate");

    /**
	 * An IRI describing the matching score between source and target terms
	 */
	public static final IRI SIMILARITY = Values.iri(NS, "matchScore");

	/**
	 * An IRI describing the configuration settings
	 */
    public static final IRI CONF = Values.iri(NS, "configuration");

	/**
	 * An IRI describing the type matching class
	 */
    public static final IRI TYPE_ALIGNMENT = Values.iri(NS, "TypeMatch");

	/**
	 * An IRI describing the property matching class
	 */
    public static final IRI PROPERTY_ALIGNMENT = Values.iri(NS, "PropertyMatch");

	/**
	 * An IRI describing the source property type of a property match
	 */
    public static final IRI SOURCE_PROPERTY_TYPE = Values.iri(NS, "sourcePropertyType");

	/**
	 * An IRI describing the target property type of a property match
	 */
    public static final IRI TARGET_PROPERTY_TYPE = Values.iri(NS, "targetPropertyType");

	/**
	 * An IRI describing the property match items of a type match
	 */
    public static final IRI HAS_PROPERTY_ALIGNMENT = Values.iri(NS, "hasPropertyMatch");

	/**
	 * Matcher service method path for Drasator Http interface
	 */
    public static final String MATCHER_SERVICE_METHOD_PATH = "/suggestions";

    /**
	 * An IRI describing the target namespace filtering parameter of the match
	 */
	public static final String TARGET_NS_STR = "targetNamespace";

	/**
	 * An IRI describing the source table(s) of the match
	 */
	public static final String SOURCE_TABLE_STR = "sourceTable";

    /**
	 * An IRI describing the source SQL query of the match
	 */
	public static final String SOURCE_QUERY_STR = "sourceQuery";

    /**
	 * An IRI describing the source name of the match
	 */
	public static final String SOURCE_NAME_STR = "sourceName";
	
	/**
	 * An IRI describing the source data of the match
	 */
	public static final String SOURCE_DATA_STR = "sourceData";
	
	/**
	 * An IRI describing the CSV separator
	 */
	public static final String CSV_SEPARATOR_STR = "csvSeparator";
	
	/**
	 * An IRI describing the CSV quote
	 */
	public static final String CSV_QUOTE_STR = "csvQuote";
	
	/**
	 * An IRI describing the CSV escape pattern
	 */
	public static final String CSV_ESCAPE_STR = "csvEscape";
	
	/**
	 * An IRI describing the SQL quoting of the Target database
	 */
	public static final String SQL_QUOTING_STR = "sqlQuoting";

	/**
	 * An IRI describing the datatype similarity weight
	 */
	public static final String DATATYPE_SIMILARITY_WEIGHT_STR = "matcher.datatype.similarity.weight";

	/**
	 * An IRI describing the lexical similarity weight
	 */
	public static final String LEXICAL_SIMILARITY_WEIGHT_STR = "matcher.lexical.similarity.weight";

	/**
	 * An IRI describing the word sense similarity weight
	 */
	public static final String WORD_SENSE_SIMILARITY_WEIGHT_STR = "matcher.wordsense.similarity.weight";
	
	/**
	 * An IRI describing the lexical similarity threshold
	 */
	public static final String LEXICAL_SIMILARITY_THRESHOLD_STR = "matcher.lexical.similarity.threshold";
	
	/**
	 * An IRI describing the overall property similarity threshold
	 */
	public static final String OVERALL_PROPERTY_SIMILARITY_THRESHOLD_STR = "matcher.property.similarity.threshold";
	
	/**
	 * An IRI describing the overall property type (data type) threshold
	 */
	public static final String OVERALL_TYPE_SIMILARITY_THRESHOLD_STR = "matcher.datatype.similarity.threshold";
	
	/**
	 * An IRI describing the tabular row threshold
	 */
	public static final String TABULAR_ROW_THRESHOLD_STR = "matcher.tabular.row.threshold";
	
	/**
	 * An IRI describing the primary keys
	 */
	public static final String FIND_PRIMARY_KEYS_STR = "findPrimaryKeys";

	/**
	 * An IRI describing a key match
	 */
	public static final IRI KEY_MATCH = Values.iri(NS, "KeyMatch");

	/**
	 * An IRI describing a key match item of a type match
	 */
    public static final IRI HAS_KEY = Values.iri(NS, "hasKey");
	
	/**
	 * An IRI describing a key score
	 */
	public static final IRI KEY_SCORE = Values.iri(NS, "keyScore");

	/**
	 * An IRI describing a key source
	 */
	public static final IRI KEY_SOURCE = Values.iri(NS, "keySource");

}
