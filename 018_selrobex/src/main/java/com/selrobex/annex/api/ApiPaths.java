/*
 * String constants that name the path segments and path-template variables for the Annex API
 * endpoints, grouped by area: graph, schema, search, SPARQL, reasoning, SKOS and metadata.
 */
package com.selrobex.annex.api;

/**
 * <p>Paths for different endpoints for the Annex API</p> 
 */
public class ApiPaths {
	/**
	 * The private constructor keeps this constants holder from being instantiated.
	 */
	private ApiPaths() {
	}

	/**
	 * Graph Management
	 */
	public static final String GRAPH = "graph";
	/**
	 * Graph Schema
	 */
	public static final String SCHEMA = "schema";

	/**
	 * Full-text search
	 */
	public static final String SEARCH = "search";

	/**
	 * SPARQL
	 */
	public static final String SPARQL = "sparql";

	/**
	 * Reasoning
	 */
	public static final String REASONING = "reasoning";
	
	/**
	 * SKOS
	 */
	public static final String SKOS = "skos";
	
	/**
	 * Braced values are path-template variables, not literal text; this one is a variable named
	 * kb.
	 */
	public static final String KB = "{kb}";

	public static final String RESOURCE = "resource";
	
	/**
	 * Each adds a pattern after the colon, and .* matches any characters, slashes included, so one
	 * variable can take a value that spans several segments.
	 */
	public static final String ID_REGEX = "{id:.*}";
	public static final String PROPERTY_REGEX = "{property:.*}";
	public static final String COLLECTION_REGEX = "{collection:.*}";
	
	/**
	 * Same variable name as COLLECTION_REGEX but with no pattern, so it takes the template's
	 * default match.
	 */
	public static final String COLLECTION = "{collection}";

	/**
	 * With
	 */
	public static final String USING_KEY = "using";
	
	/**
	 * Schema
	 */
	public static final String SCHEMA_CLASSES = "classes";
	
	public static final String SCHEMA_PROPERTIES = "properties";
	public static final String SCHEMA_SUPERCLASSES = "superclasses";
	public static final String SCHEMA_DATATYPE = "datatype";
	public static final String SCHEMA_OBJECT = "object";

	/**
	 * Graph
	 */
	
	public static final String CLASS = "class";
	public static final String INDIVIDUAL = "individual";
	public static final String PROPERTY = "property";
	public static final String TERM = "{term}";
	
	/**
	 * Metadata
	 */

	public static final String METADATA = "metadata";
	public static final String NAMESPACES = "namespaces";
	
	/**
	 * SPARQL
	 */
	public static final String QUERY = "query";
	public static final String STATISTICS = "statistics";

}
