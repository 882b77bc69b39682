package com.selrobex.jsonld.types;

import com.google.common.base.Objects;

import org.json.simple.JSONObject;
import org.openrdf.model.Literal;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * Implementation class of a JSON-LD typed value
 *
 *  For example
 *   
 *      {
 *       "@value": "hello",
 *       "@type": "http://json-ld.org/spec/latest/json-ld/#expanded-term-definition"
 *      }
 */
public class TypedValueImpl implements TypedValue {

	final JSONObject mJsonContainer = new JSONObject();

	/**
	 *	@param theValue - a java base string value to create the JSON-LD type object
	 *  @param theTypeIRI - The type IRI to use in the JSON-LD type object
	 */
	public TypedValueImpl(final String theValue, final JsonIRI theTypeIRI) {
		mJsonContainer.put("@value", theValue);
		// With a null type, @type is left out and type() then returns null.
		if ( theTypeIRI != null ) {
			mJsonContainer.put("@type", theTypeIRI);
		}
	}

	/* (non-Javadoc)
	 * @see com.selrobex.jsonld.types.TypedValue#value()
	 */
	@Override
	public String value() {
		return mJsonContainer.get("@value").toString();
	}

	/* (non-Javadoc)
	 * @see com.selrobex.jsonld.types.JsonLDValue#getLiteral()
	 */
	@Override
	public Literal getLiteral() {
		ValueFactory vFact = SimpleValueFactory.getInstance();
		return vFact.createLiteral(value(), type());
	}

	/* (non-Javadoc)
	 * @see com.selrobex.jsonld.types.TypedValue#type()
	 */
	@Override
	public JsonIRI type() {
		// The cast holds because the constructor only ever stores a JsonIRI under @type.
		return (JsonIRI) mJsonContainer.get("@type");
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format("\"%s\"^^<%s>", value(), type());
	}
	
	/* (non-Javadoc)
	 * @see org.json.simple.JSONAware#toJSONString()
	 */
	@Override
	public String toJSONString() {
		
		// JSONObject writes the JsonIRI through its own toJSONString, so @type comes out as an
		// escaped string.
		return mJsonContainer.toJSONString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(mJsonContainer);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object other) {
		if ( other == this ) {
			return true;
		}
		
		// Matching uses instanceof, so instances of subclasses compare by container contents too.
		if ( !(other instanceof TypedValueImpl)) {
			return false;
		}

		// Equal only when both @value and @type match.
		return mJsonContainer.equals(((TypedValueImpl)other).mJsonContainer);
	}

	
}
