package com.selrobex.jsonld.types;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.jsonld.JsonLDImpl;
import com.google.common.base.Preconditions;
import com.google.common.collect.ForwardingObject;

import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;
import org.openrdf.model.IRI;

/**
 * 
 * Represents a RDF IRI value.  
 *
 */
public final class JsonIRI extends ForwardingObject implements JSONAware, IRI {


	private static final long serialVersionUID = -7205446686797649086L;

	final IRI mValue;

	/**
	 * Create a JsonIRI 
	 * 
	 * @param theURI the full, uncompacted RDF resource IRI. May not be null. 
	 */
	public JsonIRI(final String theURI) {
		Preconditions.checkNotNull(theURI);

		mValue = Values.iri(theURI);
	}

	/**
	 * Create a JsonIRI 
	 * 
	 * @param theURI the full, uncompacted RDF resource IRI. May not be null. 
	 */
	public JsonIRI(final IRI theURI) {
		Preconditions.checkNotNull(theURI);

		mValue = theURI;
	}

	/* (non-Javadoc)
	 * @see org.json.simple.JSONAware#toJSONString()
	 */
	@Override
	public String toJSONString() {
		// Always a quoted, escaped JSON string. No compaction is applied here.
		return "\"" + JSONValue.escape(mValue.stringValue()) + "\"";
	}

	/* (non-Javadoc)
	 * @see org.openrdf.model.IRI#getNamespace()
	 */
	@Override
	public String getNamespace() {
		return mValue.getNamespace();
	}

	/* (non-Javadoc)
	 * @see org.openrdf.model.IRI#getLocalName()
	 */
	@Override
	public String getLocalName() {
		return mValue.getLocalName();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object theOther) {
		// Any IRI with the same value counts as equal, not only a JsonIRI. A null or non-IRI
		// object is never equal.
		if (theOther == null) {
			return false;
		}
		if (!(theOther instanceof IRI)) {
			return false;
		}
		
		return mValue.equals((IRI) theOther);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Delegating keeps the hash equal to the wrapped IRI's, in line with equals accepting a
		// plain IRI.
		return mValue.hashCode();
	}

	/**
	 * Compacts this URI given the supplied map of compact URIs
	 * @param theContext - the current Compact URI Map being used by the Expanded JSON-LD document
	 * 
	 * @return a JsonIRI compacted by the Context Map
	 */
	public JsonIRI compact(final Map<String,JsonIRI> theContext) {
		// Compaction is handled entirely by JsonLDImpl.compactURI with the given context map.
		return JsonLDImpl.compactURI(this, theContext);
	}

	/* (non-Javadoc)
	 * @see org.openrdf.model.Value#stringValue()
	 */
	@Override
	public String stringValue() {
		return mValue.stringValue();
	}

	/* (non-Javadoc)
	 * @see com.google.common.collect.ForwardingObject#delegate()
	 */
	@Override
	protected IRI delegate() {
		return mValue;
	}

	/* (non-Javadoc)
	 * @see com.google.common.collect.ForwardingObject#toString()
	 */
	@Override
	public String toString() {
		// This returns the bare IRI string rather than the delegate's own toString.
		return this.stringValue();
	}

}
