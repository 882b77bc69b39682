/*
 * Converts RDF values to and from small JSON objects with a "value" key, a "type" key, and for
 * literals either a "datatype" or an "xml:lang" key. valueToObject picks the type through
 * getStringType. objectToValue maps the type string back through asType and rebuilds the value
 * with the shared value factory. The private constructor throws, so the class can't be
 * instantiated, even reflectively.
 */
package com.selrobex.drasator.protocols.http;

import com.selrobex.common.rdf.model.DrasatorValueFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;

/**
 *
 * Util class for managing JSONObjects.
 *
 */
public final class JSONUtil {

	private JSONUtil() {
		throw new AssertionError("No instances");
	}

	private static final ValueFactory VF = DrasatorValueFactory.instance();

	public static final String VALUE = "value";
	public static final String TYPE = "type";
	public static final String DATATYPE = "datatype";
	public static final String LANG = "xml:lang";
	
	enum Type {
		BNode("bnode"), Literal("literal"), TypedLiteral("typed-literal"), URI("uri");
		private String mTypeName;
		Type(String theName) {
			this.mTypeName = theName;
		}
		public String typeName() {
			return mTypeName;
		}		
	};

	public static JSONObject valueToObject(Value theValue) throws JSONException {
		JSONObject aObj = new JSONObject();
        aObj.put(VALUE, theValue.stringValue());
		// A value that is neither a blank node, a literal nor a URI gets no type key, and
		// objectToValue then rejects it because getString(TYPE) throws.
		Type aType = getStringType(theValue);
		if (aType != null)
			aObj.put(TYPE, aType.typeName());
		
		if (theValue instanceof Literal) {
			Literal aLit = (Literal) theValue;
			// Datatype wins over language: a literal "5" typed xsd:int gives
			// {"value":"5","type":"typed-literal","datatype":"...#int"}, and only an untyped
			// literal can carry xml:lang.
			if (aLit.getDatatype() != null)
				aObj.put(DATATYPE, aLit.getDatatype().stringValue());
			else if (aLit.getLanguage() != null)
				aObj.put(LANG, aLit.getLanguage());
		}
		
		return aObj;
	}
	
	public static Value objectToValue(JSONObject theObject) throws JSONException {
		String aValue = theObject.getString(VALUE);
		
		switch (asType(theObject.getString(TYPE))) {
		case BNode:
			return VF.createBNode(aValue);
		case URI:
			return VF.createURI(aValue);
		case Literal:
			if (theObject.has(LANG))
				return VF.createLiteral(aValue, theObject.getString(LANG));
			else
				return VF.createLiteral(aValue);
		case TypedLiteral:
			// A typed-literal object without a datatype key throws JSONException from getString.
			return VF.createLiteral(aValue, VF.createURI(theObject.getString(DATATYPE)));
		}
		
		// Every Type case returns, but Java still needs a terminating statement after a switch
		// over an enum.
		throw new JSONException("Unknown or unsupported type");
	}	
	
	private static Type asType(String theValue) throws JSONException {
		if (theValue.equals(Type.BNode.typeName())) 
			return Type.BNode;
		if (theValue.equals(Type.URI.typeName())) 
			return Type.URI;
		if (theValue.equals(Type.TypedLiteral.typeName())) 
			return Type.TypedLiteral;
		if (theValue.equals(Type.Literal.typeName())) 
			return Type.Literal;
		throw new JSONException("Unknown type for JSON object: " + theValue);
	}
	
	private static Type getStringType(Value theValue) {
		if (theValue instanceof BNode) {
			return Type.BNode;
		} else if (theValue instanceof Literal) {
			if (((Literal)theValue).getDatatype() != null) 
				return Type.TypedLiteral;
			else 
				return Type.Literal;			
		} else if (theValue instanceof URI) {
			return Type.URI;
		}
		return null;
	}	
}
