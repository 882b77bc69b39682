package com.selrobex.jsonld.types;

import org.json.simple.JSONAware;
import org.openrdf.model.Literal;

/**
 * Interface that represents a JSON-LD value
 * 
 *
 */
public interface JsonLDValue extends JSONAware {

	/**
	 * return a Sesame native Literal object representing this JsonLD value
	 * @return org.openrdf.model.Literal
	 */
	Literal getLiteral();
	
}
