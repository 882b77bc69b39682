package com.selrobex.collections.impl;

import com.selrobex.collections.LDObject;
import com.selrobex.jsonld.JsonLD;
import com.selrobex.jsonld.JsonLDImpl;
import com.selrobex.jsonld.types.JsonIRI;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openrdf.model.vocabulary.RDF;

/**
 * An {@link LDObject} kept as a JSON-LD map: {@code @context}, {@code @id}, {@code @type} and its properties.
 */
public class BasicLDObject extends JsonLDImpl implements LDObject {

	private static final long serialVersionUID = 1L;

	public BasicLDObject() {
	}

	public BasicLDObject(final Map<String, ?> theProperties) {
		super(theProperties);
	}

	/**
	 * The properties with their keys as full IRIs (expanded against the context); the types as {@code rdf:type}.
	 * The context and the id are not properties.
	 */
	@Override
	public Map<String, Object> getProperties() {
		final Map<String, Object> aProps = new LinkedHashMap<>();
		final Map<String, JsonIRI> aContext = getContextMap();
		for (Map.Entry<String, Object> aEntry : entrySet()) {
			final String aKey = aEntry.getKey();
			if (CONTEXT.equals(aKey) || ID.equals(aKey)) {
				continue;
			}
			if (TYPE.equals(aKey)) {
				final List<JsonIRI> aTypes = getType();
				aProps.put(RDF.TYPE.stringValue(), aTypes.size() == 1 ? aTypes.get(0) : aTypes);
			}
			else {
				aProps.put(JsonLDImpl.expandURI(new JsonIRI(aKey), aContext).stringValue(), aEntry.getValue());
			}
		}
		return aProps;
	}

	@Override
	public boolean hasId() {
		return get(ID) != null;
	}

	@Override
	public JsonIRI getId() {
		final Object aId = get(ID);
		if (aId == null || aId instanceof JsonIRI) {
			return (JsonIRI) aId;
		}
		return new JsonIRI(aId.toString());
	}

	@Override
	public LDObject withoutContext() {
		remove(CONTEXT);
		return this;
	}

	@Override
	public LDObject append(final String theKey, final Object theValue) {
		put(theKey, theValue);
		return this;
	}

	@Override
	public JsonLD setId(final JsonIRI theId) {
		if (theId == null) {
			remove(ID);
			return this;
		}
		return append(ID, theId);
	}
}
