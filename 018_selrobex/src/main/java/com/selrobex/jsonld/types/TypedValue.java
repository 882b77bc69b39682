package com.selrobex.jsonld.types;

/**
 * Values that carry a lexical form together with a datatype IRI.
 */
public interface TypedValue extends JsonLDValue {

	/**
	 * @return the lexical value
	 */
	public abstract String value();

	/**
	 * @return the datatype IRI
	 */
	public abstract JsonIRI type();

}
