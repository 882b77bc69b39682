package com.selrobex.jsonld.types;

import com.google.common.base.Objects;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.openrdf.model.Literal;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * A JSON-LD string value with an optional language tag.
 */
public final class LanguageTaggedString implements JsonLDValue {

	final JSONObject mJsonContainer = new JSONObject();

	/**
	 * Minimal constructor representing the JSON-LD string object.
	 * 
	 * @param theValue
	 */
	public LanguageTaggedString(final String theValue) {
		mJsonContainer.put("@value", theValue);
	}

	/**
	 *  Constructor to return a full JSON-LD language object
	 *  
	 * @param theValue, required
	 * @param theLangTag, optional, the ISO language tag string to support this object.
	 */
	public LanguageTaggedString(final String theValue, final String theLangTag) {
		this(theValue);
		// An empty or null tag is treated as no language, so ("a", "") equals ("a").
		if (theLangTag != null && theLangTag.length() > 0) {
			mJsonContainer.put("@language", theLangTag);
		}
	}
	
	/**
	 * Is this a language tagged string or just good old UTF-8
	 * @return 
	 */
	public boolean hasLanguage() {
		return mJsonContainer.containsKey("@language");
	}
	
	/**
	 * return the string representation of this JSON-LD expanded value object
	 * @return
	 */
	public String getString() {
		// A null value stored by the constructor makes this throw NullPointerException.
		return mJsonContainer.get("@value").toString();
	}
	
	/**
	 * get the ISO language tag for this value object
	 * @return
	 */
	public String getLanguage() {
		return hasLanguage() ? mJsonContainer.get("@language").toString() : null;
	}
	
	/* (non-Javadoc)
	 * @see com.selrobex.jsonld.types.JsonLDValue#getLiteral()
	 */
	@Override
	public Literal getLiteral() {
		ValueFactory vFact = SimpleValueFactory.getInstance();
		if ( hasLanguage() ) {
			return vFact.createLiteral(getString(), getLanguage());
		} else {
			return vFact.createLiteral(getString());
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.toJSONString();
	}
	
	/* (non-Javadoc)
	 * @see org.json.simple.JSONAware#toJSONString()
	 */
	@Override
	public String toJSONString() {
		// Without a language the output is a plain JSON string, for example "chat". With one it is
		// an object holding both @value and @language.
		if ( !mJsonContainer.containsKey("@language")) {
			return String.format("\"%s\"", JSONValue.escape(mJsonContainer.get("@value").toString()));
		}
		
		return mJsonContainer.toJSONString();
	}

	@Override
	public int hashCode() {
		// Equality and hashing use only the container contents, so the value and the tag must both
		// match.
		return Objects.hashCode(mJsonContainer);
	}

	@Override
	public boolean equals(final Object other) {
		if ( other == this ) {
			return true;
		}
		
		if ( !(other instanceof LanguageTaggedString)) {
			return false;
		}

		return mJsonContainer.equals(((LanguageTaggedString)other).mJsonContainer);
	}

}
