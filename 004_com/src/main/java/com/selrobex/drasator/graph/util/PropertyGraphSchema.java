/*
 * Maps between property-graph values and RDF terms, using a base namespace and a label predicate
 * held by each instance. Ids become IRIs through toIRI and term, which put URL-encoded names after
 * the base namespace. getKey and getLocalName turn IRIs in that namespace back into decoded names.
 * Plain Java values become typed literals through _toLiteral, and fromLiteral turns literals back
 * into Java objects by datatype. A shared default instance uses the built-in base and rdfs:label,
 * and ontology(...) builds a new instance only when a base is supplied.
 */
package com.selrobex.drasator.graph.util;

import com.selrobex.drasator.graph.Identity;
import com.selrobex.drasator.graph.ids.Ids;
import com.google.common.base.Strings;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDFS;
import com.drasator.stark.vocabs.XSD;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Optional;
import java.util.UUID;

/**
 * <p>
 * PropertyGraphSchema defines the Property Graph schema that Pawprints uses to interact with Drasator. It
 * provides the mapping between concepts in the property graph domain and resources in RDF.
 * </p>
 *
 */
public final class PropertyGraphSchema {

	private static final String BASE_IRI_STR = "tag:drasator:api:graph:";

	private static final String META_GRAPH_LOCAL_PREFIX =  "metagraph-";
	private static final String GRAPH_LOCAL_PREFIX =  "graph-";

	private final String mBaseIRI;
	private final IRI mLabelIRI;

	private PropertyGraphSchema() {
		this(BASE_IRI_STR, RDFS.LABEL);
	}

	private PropertyGraphSchema(final String theBaseIri, final IRI theLabelIRI) {
		mBaseIRI = theBaseIri;
		mLabelIRI = theLabelIRI;
	}

	/**
	 * Default instance, returned by ontology() and whenever no base IRI is given.
	 */
	private static PropertyGraphSchema INSTANCE = new PropertyGraphSchema();

	public static PropertyGraphSchema ontology() {
		return INSTANCE;
	}

	public static PropertyGraphSchema ontology(final Optional<String> theBaseIri) {
		return ontology(theBaseIri, RDFS.LABEL);
	}

	/**
	 * An empty Optional returns INSTANCE and ignores theLabelIri, so a custom label predicate
	 * takes effect only together with a custom base.
	 */
	public static PropertyGraphSchema ontology(final Optional<String> theBaseIri, final IRI theLabelIri) {
		if (theBaseIri.isPresent()) {
			return new PropertyGraphSchema(theBaseIri.get(), theLabelIri);
		} else  {
			return INSTANCE;
		}
	}

	/**
	 * Built from the constant base string, so it does not follow a custom base passed to
	 * ontology(...).
	 */
	public static final IRI BASE_IRI = Ids.iri(BASE_IRI_STR);

	public static final String EDGE_DEFAULT_LABEL = "edge";

	public IRI label() {
		return mLabelIRI;
	}

	public IRI newIRI() {
		return toIRI(UUID.randomUUID().toString());
	}

	/**
	 * The result passes through toIRI, so a prefix such as "v" gives <base>v-<uuid>, but a prefix
	 * like "a:b" makes the string parse as an absolute URI and is kept outside the base.
	 */
	public IRI newIRI(final String thePrefix) {
		return toIRI(thePrefix + "-" + UUID.randomUUID().toString());
	}

	/**
	 * Graph and metagraph IRIs for one local name differ only by prefix, e.g. "g1" gives
	 * <base>graph-g1 and <base>metagraph-g1.
	 */
	public IRI newGraphIRI(final String theGraphLocalName) {
		return toIRI(GRAPH_LOCAL_PREFIX + theGraphLocalName);
	}

	public IRI newMetaGraphIRI(final String theGraphLocalName) {
		return toIRI(META_GRAPH_LOCAL_PREFIX+theGraphLocalName);
	}

	/**
	 * A null or empty label falls back to "edge", and the random suffix makes each call unique,
	 * e.g. <base>knows-<uuid>.
	 */
	public IRI newEdgeProp(final String theLabel) {
		final String aRandomUUID = UUID.randomUUID().toString();
		final String aPart = Strings.isNullOrEmpty(theLabel)
				? EDGE_DEFAULT_LABEL +"-"+ aRandomUUID
				: theLabel +"-"+ aRandomUUID;
		return toIRI(aPart);
	}

	/**
	 * Unlike toIRI, a null argument fails here at toString().
	 */
	public Resource toId(final Object theObject) {
		if (theObject instanceof Resource) {
			return Ids.resource((Resource) theObject);
		} else {
			final String aID = theObject.toString();
			// Strings starting with _: are treated as blank node ids, not IRIs.
			if (aID.startsWith("_:")) {
				return Ids.bnode(aID);
			} else {
				return toIRI(theObject);
			}
		}
	}

	/**
	 * Null maps to null and Identity is unwrapped. Absolute URI strings are kept as given;
	 * anything else is URL-encoded into the base namespace, e.g. "my name" becomes
	 * tag:drasator:api:graph:my+name by default.
	 */
	public IRI toIRI(Object theId) {
		if (theId == null) {
			return null;
		} else if (theId instanceof Identity){
			// Recurses on the wrapped id, so it may be any form handled here.
			return toIRI(((Identity) theId).getId());
		} else if (theId instanceof IRI) {
			return (IRI) theId;
		} else if (theId instanceof URI) {
			return Ids.iri(((URI) theId).toASCIIString());
		} else if (theId instanceof URL) {
			try {
				// A URL that is not valid URI syntax surfaces as an AssertionError, not a checked
				// exception.
				return Ids.iri(((URL) theId).toURI().toASCIIString());
			} catch (URISyntaxException e) {
				throw new AssertionError(e);
			}
		} else {
			String aStr = theId.toString();
			try {
				final URI aURI = new URI(aStr);
				// Only URIs with a scheme are kept; a relative string such as "a/b" parses but
				// falls through to encoding, as does any string that fails to parse.
				if (aURI.isAbsolute()) {
					return Ids.iri(aURI.toASCIIString());
				}
			} catch (URISyntaxException e) {
				// not a valid URI, fall back to a term in the base namespace
			}
			try {
				// Encodes with the platform default charset, so non-ASCII names get
				// charset-dependent percent escapes.
				return term(URLEncoder.encode(aStr, Charset.defaultCharset().name()));
			} catch (UnsupportedEncodingException e) {
				return term(aStr);
			}
		}
	}

	/**
	 * Plain concatenation with no separator or encoding, so the base must end with its own
	 * delimiter, as the default's trailing colon does.
	 */
	public IRI term(final String theName) {
		return Ids.iri(mBaseIRI + theName);
	}

	public String getKey(final Object theObj) {
		if (theObj instanceof IRI) {
			final IRI theIRIKey = (IRI) theObj;
			// Only IRIs whose namespace equals this instance's base are shortened to a decoded
			// local name; other IRIs and non-IRIs keep their full toString() form, and null
			// throws.
			return theIRIKey.namespace().equals(mBaseIRI)
					? getLocalName((IRI) theObj)
					: theIRIKey.toString();
		} else {
			return theObj.toString();
		}
	}

	/**
	 * Literals become Java objects through fromLiteral; anything else, including an IRI, is
	 * returned unchanged.
	 */
	public Object getValue(final Object theObj) {
		if (theObj instanceof Literal) {
			return fromLiteral((Literal) theObj);
		} else {
			return theObj;
		}
	}

	/**
	 * _toLiteral also turns IRIs into string literals, so an IRI comes back as a literal here;
	 * null and types _toLiteral ignores, such as URI, go to toIRI, with null giving null.
	 */
	public Value toValue(final Object theObj) {
		final Optional<Literal> aOpt = _toLiteral(theObj);
		if (aOpt.isPresent()) {
			return aOpt.get();
		} else {
			return toIRI(theObj);
		}
	}

	/**
	 * Null gives null, and a type with no literal mapping, such as URI, raises
	 * IllegalArgumentException.
	 */
	public static Literal toLiteral(final Object theObj) {
		if (theObj == null) {
			return null;
		} else {
			final Optional<Literal> aOpt = _toLiteral(theObj);
			if (aOpt.isPresent()) {
				return aOpt.get();
			} else {
				throw new IllegalArgumentException("Unsupported literal type: " + theObj);
			}
		}
	}

	static Optional<Literal> _toLiteral(final Object theObj) {
		Literal aLiteral = null;

		if (theObj instanceof Integer) {
			aLiteral = Values.literal(((Integer) theObj).intValue());
		} else if (theObj instanceof Long) {
			aLiteral = Values.literal(((Long) theObj).longValue());
		} else if (theObj instanceof Double) {
			aLiteral = Values.literal((Double) theObj);
		} else if (theObj instanceof Float) {
			aLiteral = Values.literal(((Float) theObj).floatValue());
		} else if (theObj instanceof Boolean) {
			aLiteral = Values.literal(((Boolean) theObj).booleanValue());
		} else if (theObj instanceof Short) {
			aLiteral = Values.literal(((Short) theObj).shortValue());
		} else if (theObj instanceof Byte) {
			aLiteral = Values.literal(((Byte) theObj).byteValue());
		} else if (theObj instanceof Character) {
			aLiteral = Values.literal(((Character) theObj).charValue());
		} else if (theObj instanceof String) {
			aLiteral = Values.literal((String) theObj);
		} else if (theObj instanceof BigDecimal) {
			aLiteral = Values.literal((BigDecimal) theObj);
		} else if (theObj instanceof BigInteger) {
			// Written as its decimal string typed xsd:integer.
			aLiteral = Values.literal(theObj.toString(), XSD.INTEGER);
		} else if (theObj instanceof Date) {
			// The calendar uses the JVM default time zone and locale, so the literal's offset
			// depends on the machine.
			final GregorianCalendar aInstance = (GregorianCalendar)GregorianCalendar.getInstance();
			aInstance.setTime((Date) theObj);
			aLiteral = Values.literal(aInstance);
		} else if (theObj instanceof GregorianCalendar) {
			aLiteral = Values.literal((GregorianCalendar) theObj);
		} else if (theObj instanceof Literal) {
			aLiteral = (Literal) theObj;
		} else if (theObj instanceof IRI) {
			// An IRI becomes a plain string literal of its text, not a resource.
			aLiteral = Values.literal(theObj.toString());
		}

		// Empty for any type not matched above, including null.
		return Optional.ofNullable(aLiteral);
	}

	/**
	 * Reverses toIRI's encoding with the same default charset, e.g. local name my+name decodes to
	 * "my name".
	 */
	public static String getLocalName(final IRI theObj) {
		try {
			return URLDecoder.decode(theObj.localName(), Charset.defaultCharset().name());
		} catch (UnsupportedEncodingException e) {
			return theObj.localName();
		}
	}

	/**
	 * Language-tagged strings and unknown datatypes return the literal's full toString() form,
	 * while plain strings return only label().
	 */
	public static Object fromLiteral(final Literal theObj) {
		if (theObj.datatype() == Datatype.LANG_STRING) {
			return theObj.toString();
		} else if (Datatype.INT == theObj.datatype()) {
			return Literal.intValue(theObj);
		} else if (Datatype.LONG == theObj.datatype()) {
			return Literal.longValue(theObj);
		} else if (Datatype.DOUBLE == theObj.datatype()) {
			return Literal.doubleValue(theObj);
		} else if (Datatype.FLOAT == theObj.datatype()) {
			return Literal.floatValue(theObj);
		} else if (Datatype.BOOLEAN == theObj.datatype()) {
			return Literal.booleanValue(theObj);
		} else if (Datatype.SHORT == theObj.datatype()) {
			return Literal.shortValue(theObj);
		} else if (Datatype.BYTE == theObj.datatype()) {
			return Literal.byteValue(theObj);
		} else if (Datatype.INTEGER == theObj.datatype()) {
			return Literal.integerValue(theObj);
		} else if (Datatype.STRING == theObj.datatype()) {
			return theObj.label();
		} else if (Datatype.DECIMAL == theObj.datatype()) {
			return Literal.decimalValue(theObj);
		} else if (Datatype.DATETIME == theObj.datatype() || Datatype.DATE == theObj.datatype()) {
			// Both dateTime and date literals come back as GregorianCalendar.
			return Literal.calendarValue(theObj).toGregorianCalendar();
		} else {
			return theObj.toString();
		}
	}

}
