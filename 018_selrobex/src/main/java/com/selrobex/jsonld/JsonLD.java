package com.selrobex.jsonld;

import com.selrobex.jsonld.types.JsonIRI;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONStreamAware;

/**
 * A JSON-LD object: a JSON object whose {@code @context} maps prefixes to IRIs, with an {@code @id}, a
 * list of {@code @type}s and properties.
 */
public interface JsonLD extends Map<String, Object>, JSONAware, JSONStreamAware {

	String CONTEXT = "@context";

	String ID = "@id";

	String TYPE = "@type";

	boolean containsProperty(String theProp);

	void addContextEntry(String thePrefix, JsonIRI theIRI);

	/**
	 * The prefixes of the context and their IRIs, or null if the object has no context.
	 */
	Map<String, JsonIRI> getContextMap();

	void setContextMap(Map<String, JsonIRI> theContextMap);

	JsonLD setProperty(String theProp, Boolean theVal);

	Boolean getPropertyAsBoolean(String theProp);

	JsonLD setProperty(String theProp, Character theVal);

	Character getPropertyAsCharacter(String theProp);

	JsonLD setProperty(String theProp, Number theVal);

	Number getPropertyAsNumber(String theProp);

	JsonLD setProperty(String theProp, String theVal);

	String getPropertyAsString(String theProp);

	JsonLD setProperty(String theProp, JsonIRI theVal);

	JsonIRI getPropertyAsURI(String theProp);

	JsonLD setProperty(String theProp, JsonLD theVal);

	JsonLD getPropertyAsJsonLD(String theProp);

	JsonLD setProperty(String theProp, List<Object> theVal);

	List<Object> getPropertyAsList(String theProp);

	JsonLD setId(JsonIRI theId);

	JsonIRI getId();

	JsonLD setType(List<JsonIRI> theTypes);

	JsonLD addType(JsonIRI theType);

	/**
	 * The types of the object; empty if it has none.
	 */
	List<JsonIRI> getType();

	/**
	 * Sets a property and returns this object, for chained calls.
	 */
	JsonLD append(String theProp, Object theVal);
}
