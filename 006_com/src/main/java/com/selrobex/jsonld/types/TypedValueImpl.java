package com.selrobex.jsonld.types;

import com.google.common.base.Objects;

import org.json.simple.JSONObject;
import org.openrdf.model.Literal;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;

/**
 * Default {@link TypedValue} implementation.
 */
public class TypedValueImpl implements TypedValue {




	/**
	 * JSON representation of the value and its type
	 */
	final JSONObject aJsonContainer = new JSONObject();

	/**
	 * 
	 * @param theValue
	 * @param theTypeIRI
	 */
	public TypedValueImpl(String theValue, IRI theTypeIRI) {

		// Unlike LanguageTaggedString, the value is stored unescaped; JSONObject escapes it when
		// serializing.
		aJsonContainer.put("@value", theValue);
		// A null type leaves @type out, and type() then returns null.
		if (theTypeIRI != null) {

			aJsonContainer.put("@type", theTypeIRI);
		}
	}

	@Override
	public String value() {

		return aJsonContainer.get("@value").toString();
	}

	/**
	 * Gets the Literal consistent with the contents of this instance.
	 * 
	 * @see com.selrobex.jsonld.types.TypedValue#getLiteral()
	 */
	@Override
	public Literal getLiteral() {

		ValueFactory vFact = ValueFactoryImpl.getInstance();

		// Passes type() as the datatype; when no type was set that is null.
		return vFact.createLiteral(value(), type());
	}

	@Override
	public IRI type() {

		return (IRI) aJsonContainer.get("@type");
	}

	@Override
	public String toString() {

		// Written in typed-literal form when a type is set, e.g. value 5 gives "5"^^<...> with the
		// type IRI between the angle brackets; otherwise only the quoted value is written.
		IRI aType = type();
		if (aType == null) {

			return String.format("\"%s\"", value());
		}
		return String.format("\"%s\"^^<%s>", value(), aType.toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toJSONString() {

		return aJsonContainer.toJSONString();
	}

	/*
	 * equals/hashcode
	 */

	/**
	 * Generated hash code based on all fields
	 */
	@Override
	public int hashCode() {

		return com.google.common.base.Objects.hashCode(aJsonContainer);
	}

	/**
	 * Generated equals based on all fields
	 */
	@Override
	public boolean equals(Object other) {

		if (other == this) {

			return true;
		}
		if (!(other instanceof TypedValueImpl)) {

			return false;
		}

		// Equality and hashing both use the whole container, so value and type both count.
		return aJsonContainer.equals(((TypedValueImpl) other).aJsonContainer);
	}
}
