/*
 * Keeps a JSON-LD object as an insertion-ordered map, so the reserved keys @context, @id and @type
 * sit in the same map as ordinary properties. Every typed setter funnels into append, which is a
 * plain put. The typed getters either cast what is stored or, for IRIs, lists and types, wrap a
 * string or single value. The static compactURI and expandURI turn a full IRI into prefix:rest and
 * back against a prefix-to-IRI context map. Serialisation goes through json-simple, and toString
 * returns the same JSON text.
 */
package com.selrobex.jsonld;

import com.selrobex.jsonld.types.JsonIRI;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.openrdf.model.IRI;

/**
 * A JSON-LD object kept as an ordered map. IRIs are compacted against a context as {@code prefix:rest}
 * and expanded back.
 */
public class JsonLDImpl extends LinkedHashMap<String, Object> implements JsonLD {

	private static final long serialVersionUID = 1L;

	public JsonLDImpl() {
	}

	public JsonLDImpl(Map<String, ?> theProperties) {
		putAll(theProperties);
	}

	/**
	 * The IRI in the form {@code prefix:rest} for the context entry with the longest IRI that the IRI
	 * starts with; the IRI itself when no entry fits.
	 */
	public static JsonIRI compactURI(JsonIRI theIRI, Map<String, JsonIRI> theContext) {
		// With no context or no IRI the input comes back unchanged.
		if (theContext == null || theIRI == null) {
			return theIRI;
		}
		final String aValue = theIRI.stringValue();
		String aBestPrefix = null;
		String aBestNamespace = "";
		for (Map.Entry<String, JsonIRI> aEntry : theContext.entrySet()) {
			final String aNamespace = aEntry.getValue().stringValue();
			if (aValue.startsWith(aNamespace) && aValue.length() > aNamespace.length() && aNamespace.length() > aBestNamespace.length()) {
				aBestPrefix = aEntry.getKey();
				aBestNamespace = aNamespace;
			}
		}
		return aBestPrefix == null ? theIRI : new JsonIRI(aBestPrefix + ":" + aValue.substring(aBestNamespace.length()));
	}

	/**
	 * The full IRI of an IRI in the form {@code prefix:rest} whose prefix the context has; the IRI
	 * itself otherwise.
	 */
	public static IRI expandURI(JsonIRI theIRI, Map<String, JsonIRI> theContext) {
		if (theContext == null || theIRI == null) {
			return theIRI;
		}
		final String aValue = theIRI.stringValue();
		final int aColon = aValue.indexOf(':');
		if (aColon >= 0) {
			final JsonIRI aNamespace = theContext.get(aValue.substring(0, aColon));
			if (aNamespace != null) {
				return new JsonIRI(aNamespace.stringValue() + aValue.substring(aColon + 1));
			}
		}
		return theIRI;
	}

	@Override
	public boolean containsProperty(String theProp) {
		return containsKey(theProp);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, JsonIRI> getContextMap() {
		// If @context holds something that is not a Map, this throws ClassCastException.
		return (Map<String, JsonIRI>) get(CONTEXT);
	}

	@Override
	public void setContextMap(Map<String, JsonIRI> theContextMap) {
		if (theContextMap == null) {
			remove(CONTEXT);
		}
		else {
			// Stores a mutable copy, so later changes to the caller's map don't reach this object,
			// and addContextEntry can still add to it even when an immutable map was passed.
			put(CONTEXT, new LinkedHashMap<>(theContextMap));
		}
	}

	@Override
	public void addContextEntry(String thePrefix, JsonIRI theIRI) {
		Map<String, JsonIRI> aContext = getContextMap();
		if (aContext == null) {
			aContext = new LinkedHashMap<>();
			put(CONTEXT, aContext);
		}
		// Writes into the stored map itself, because getContextMap returns it rather than a copy.
		aContext.put(thePrefix, theIRI);
	}

	@Override
	public JsonLD setProperty(String theProp, Boolean theVal) {
		return append(theProp, theVal);
	}

	@Override
	public Boolean getPropertyAsBoolean(String theProp) {
		return (Boolean) get(theProp);
	}

	@Override
	public JsonLD setProperty(String theProp, Character theVal) {
		return append(theProp, theVal);
	}

	@Override
	public Character getPropertyAsCharacter(String theProp) {
		return (Character) get(theProp);
	}

	@Override
	public JsonLD setProperty(String theProp, Number theVal) {
		return append(theProp, theVal);
	}

	@Override
	public Number getPropertyAsNumber(String theProp) {
		return (Number) get(theProp);
	}

	@Override
	public JsonLD setProperty(String theProp, String theVal) {
		return append(theProp, theVal);
	}

	@Override
	public String getPropertyAsString(String theProp) {
		// Any stored value is turned into text with toString, whereas the other plain getters cast
		// and throw ClassCastException on a different type.
		final Object aValue = get(theProp);
		return aValue == null ? null : aValue.toString();
	}

	@Override
	public JsonLD setProperty(String theProp, JsonIRI theVal) {
		return append(theProp, theVal);
	}

	@Override
	public JsonIRI getPropertyAsURI(String theProp) {
		final Object aValue = get(theProp);
		// A non-IRI value is wrapped in a new JsonIRI built from its toString; null stays null.
		return aValue == null || aValue instanceof JsonIRI ? (JsonIRI) aValue : new JsonIRI(aValue.toString());
	}

	@Override
	public JsonLD setProperty(String theProp, JsonLD theVal) {
		return append(theProp, theVal);
	}

	@Override
	public JsonLD getPropertyAsJsonLD(String theProp) {
		return (JsonLD) get(theProp);
	}

	@Override
	public JsonLD setProperty(String theProp, List<Object> theVal) {
		return append(theProp, theVal);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Object> getPropertyAsList(String theProp) {
		final Object aValue = get(theProp);
		// A stored list is returned itself, so changes to it reach the map. A single value comes
		// back in a new one-element list whose changes do not.
		if (aValue == null || aValue instanceof List) {
			return (List<Object>) aValue;
		}
		return Lists.newArrayList(aValue);
	}

	@Override
	public JsonLD setId(JsonIRI theId) {
		// A null id is stored as a null value under @id; the key stays in the map.
		return append(ID, theId);
	}

	@Override
	public JsonIRI getId() {
		return getPropertyAsURI(ID);
	}

	@Override
	public JsonLD setType(List<JsonIRI> theTypes) {
		// The copy makes the stored types a mutable list that addType can extend, separate from
		// the caller's list.
		return append(TYPE, Lists.newArrayList(theTypes));
	}

	@Override
	public JsonLD addType(JsonIRI theType) {
		// Example: @type holds the single IRI ex:A. getType makes a new list [ex:A], ex:B is added
		// to it, and the put below stores [ex:A, ex:B]. When a list is already stored, the add
		// goes straight into it.
		final List<JsonIRI> aTypes = getType();
		aTypes.add(theType);
		put(TYPE, aTypes);
		return this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<JsonIRI> getType() {
		final Object aValue = get(TYPE);
		if (aValue instanceof List) {
			return (List<JsonIRI>) aValue;
		}
		final List<JsonIRI> aTypes = Lists.newArrayList();
		if (aValue != null) {
			aTypes.add(aValue instanceof JsonIRI ? (JsonIRI) aValue : new JsonIRI(aValue.toString()));
		}
		return aTypes;
	}

	@Override
	public JsonLD append(String theProp, Object theVal) {
		put(theProp, theVal);
		return this;
	}

	@Override
	public String toJSONString() {
		final StringWriter aWriter = new StringWriter();
		try {
			writeJSONString(aWriter);
		}
		catch (IOException e) {
			// A StringWriter does not do real I/O, so the checked exception is rethrown unchecked
			// rather than declared.
			throw new IllegalStateException(e);
		}
		return aWriter.toString();
	}

	/**
	 * Writes the object as JSON; IRIs and JSON-LD values write themselves, lists and maps as JSON.
	 */
	@Override
	public void writeJSONString(Writer theWriter) throws IOException {
		JSONObject.writeJSONString(this, theWriter);
	}

	@Override
	public String toString() {
		// Logging or string concatenation prints the JSON, serialised afresh on each call.
		return toJSONString();
	}
}
