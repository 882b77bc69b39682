/*
 * Maps Java values to and from RDF terms for a property graph. Names become IRIs by appending
 * their URL-encoded form to a base namespace, and getKey with getLocalName undoes that encoding.
 * Primitives, strings, numbers and dates become typed literals, and fromLiteral turns them back.
 * ontology() hands out one shared instance with the default base and rdfs:label as label
 * predicate, while a supplied base builds a new instance. Fresh identifiers append a random UUID,
 * so repeated calls give distinct IRIs.
 */
package com.selrobex.drasator.graph.util;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.graph.Identity;
import com.selrobex.drasator.graph.ids.Ids;
import com.google.common.base.Strings;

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

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * A set of identifiers for the Graph API.
 *
 * <p/>
 * The space of (identifiers) is covered by IRIs. Primarily, it is the root of the identifiers for
 * all properties.
 *
 *
 */
public final class PropertyGraphSchema extends Vocabulary {

    /**
     * Default base for every term. For example, term("age") gives "tag:drasator:api:graph:age".
     */
    private static final String BASE_IRI_STR = "tag:drasator:api:graph:";
    /**
     * Prepended to graph local names, so newGraphIRI("people") with the default base gives
     * tag:drasator:api:graph:graph-people.
     */
    private static final String META_GRAPH_LOCAL_PREFIX = "metagraph-";
    private static final String GRAPH_LOCAL_PREFIX = "graph-";

    /**
     * Prefix that term() prepends and that getKey compares with an IRI's namespace.
     */
    private final String mBaseIRI;
    private final IRI mLabelIRI;

    private PropertyGraphSchema() {
        this(BASE_IRI_STR, RDFS.LABEL);
    }

    private PropertyGraphSchema(String theBaseIri, IRI theLabelIRI) {
        super(theBaseIri);
        this.mBaseIRI = theBaseIri;
        this.mLabelIRI = theLabelIRI;
    }

    private static PropertyGraphSchema INSTANCE = new PropertyGraphSchema();

    public static PropertyGraphSchema ontology() {
        return INSTANCE;
    }

    public static PropertyGraphSchema ontology(Optional<String> theBaseIri) {
        return ontology(theBaseIri, RDFS.LABEL);
    }

    public static PropertyGraphSchema ontology(Optional<String> theBaseIri, IRI theLabelIri) {
        // An empty Optional returns the shared default instance; a present base yields a new
        // instance on every call.
        return theBaseIri.isPresent() ? new PropertyGraphSchema(theBaseIri.get(), theLabelIri) : INSTANCE;
    }

    /**
     * Always built from the default base string, whatever base an instance was given.
     */
    public static final IRI BASE_IRI = Ids.iri(BASE_IRI_STR);

    public static final String EDGE_DEFAULT_LABEL = "edge";

    public IRI label() {
        return mLabelIRI;
    }

    public IRI newIRI() {
        return toIRI(UUID.randomUUID().toString());
    }

    public IRI newIRI(final String thePrefix) {
        // The result passes through toIRI, so newIRI("node") gives the base followed by node- and
        // the UUID; a prefix that makes the string parse as an absolute URI bypasses the base.
        return toIRI(thePrefix + "-" + UUID.randomUUID().toString());
    }

    public IRI newGraphIRI(String theGraphLocalName) {
        return toIRI(GRAPH_LOCAL_PREFIX + theGraphLocalName);
    }

    public IRI newMetaGraphIRI(String theGraphLocalName) {
        return toIRI(META_GRAPH_LOCAL_PREFIX + theGraphLocalName);
    }

    public IRI newEdgeProp(final String theLabel) {
        String aRandomUUID = UUID.randomUUID().toString();

        // A null or empty label falls back to edge as the prefix.
        return toIRI(Strings.isNullOrEmpty(theLabel) ? "edge-" + aRandomUUID : theLabel + "-" + aRandomUUID);
    }

    public Resource toId(final Object theObject) {
        if (theObject instanceof Resource) {
            return Ids.resource((Resource)theObject);
        } else if (theObject.toString().startsWith("_:")) {
            return Ids.bnode(theObject.toString());
        } else {
            return toIRI(theObject);
        }
    }

    public IRI toIRI(final Object theObj) {
        // Checks run in order: null gives null, an Identity is unwrapped through getId and
        // converted again, IRI, URI and URL are taken as full IRIs, and anything else goes through
        // toString.
        if (theObj == null) {
            return null;
        }
        else if (theObj instanceof Identity) {
            return toIRI(((Identity) theObj).getId());
        }
        else if (theObj instanceof IRI) {
            return (IRI) theObj;
        }
        else if (theObj instanceof URI) {
            return Ids.iri(((URI) theObj).toASCIIString());
        }
        else if (theObj instanceof URL) {
            try {
                return Ids.iri(((URL) theObj).toURI().toASCIIString());
            }
            catch (URISyntaxException e) {
                // A URL whose form is not a valid URI is treated as impossible.
                throw new AssertionError(e);
            }
        }
        else {
            String aName = theObj.toString();

            try {
                URI aURI = new URI(aName);
                // Any string with a scheme, even "age:5", is taken as a full IRI rather than
                // placed under the base.
                if (aURI.isAbsolute()) {
                    return Ids.iri(aURI.toASCIIString());
                }
            }
            catch (URISyntaxException e) {
                // Not a URI
            }

            try {
                // URLEncoder turns "my age" into "my+age" and ":" or "/" into %3A and %2F, so the
                // result is tag:drasator:api:graph:my+age and the namespace split stays at the
                // base's trailing colon.
                return term(URLEncoder.encode(aName, Charset.defaultCharset().name()));
            }
            catch (UnsupportedEncodingException e) {
                // Falls back to the raw name if the default charset is not supported for encoding.
                return term(aName);
            }
        }
    }

    public IRI term(final String theName) {
        // Plain concatenation with no encoding; callers pass an already encoded name.
        return Ids.iri(mBaseIRI + theName);
    }

    public String getKey(Object theObj) {
        if (theObj instanceof IRI) {
            IRI theIRIKey = (IRI) theObj;
            // Only IRIs in this base drop the base and are URL-decoded, so getKey of the term
            // my+age returns "my age"; any other IRI keeps its full string.
            return theIRIKey.getNamespace().equals(mBaseIRI) ? getLocalName((IRI) theObj) : theIRIKey.stringValue();
        }
        else {
            return theObj.toString();
        }
    }

    public Object getValue(final Object theObj) {
        if (theObj instanceof Literal) {
            // Literals become Java values through fromLiteral; everything else, including IRIs, is
            // returned unchanged.
            return fromLiteral((Literal) theObj);
        }
        else {
            return theObj;
        }
    }

    public Value toValue(final Object theObj) {
        // Literal conversion is tried first, so strings and even IRIs come back as literals; toIRI
        // is reached only for types _toLiteral does not handle, such as URI, URL or Identity.
        Optional<Literal> aOpt = _toLiteral(theObj);
        if (aOpt.isPresent()) {
            return aOpt.get();
        }
        else {
            return toIRI(theObj);
        }
    }

    public static Literal toLiteral(final Object theObj) {
        if (theObj == null) {
            return null;
        }

        Optional<Literal> aOpt = _toLiteral(theObj);
        if (aOpt.isPresent()) {
            return aOpt.get();
        }
        else {
            // Only reached for non-null types with no literal mapping.
            throw new IllegalArgumentException("Unsupported literal type: " + theObj);
        }
    }
    
    static Optional<Literal> _toLiteral(final Object theObj) {
        // Stays null for null input and for any unlisted type, giving an empty Optional.
        Literal aLiteral = null;

        if (theObj instanceof Integer) {
            aLiteral = Values.literal(((Integer) theObj).intValue());
        }
        else if (theObj instanceof Long) {
            aLiteral = Values.literal(((Long) theObj).longValue());
        }
        else if (theObj instanceof Double) {
            aLiteral = Values.literal(((Double) theObj).doubleValue());
        }
        else if (theObj instanceof Float) {
            aLiteral = Values.literal(((Float) theObj).floatValue());
        }
        else if (theObj instanceof Boolean) {
            aLiteral = Values.literal(((Boolean) theObj).booleanValue());
        }
        else if (theObj instanceof Short) {
            aLiteral = Values.literal(((Short) theObj).shortValue());
        }
        else if (theObj instanceof Byte) {
            aLiteral = Values.literal(((Byte) theObj).byteValue());
        }
        else if (theObj instanceof Character) {
            aLiteral = Values.literal(((Character) theObj).charValue());
        }
        else if (theObj instanceof String) {
            aLiteral = Values.literal((String)theObj);
        }
        else if (theObj instanceof BigDecimal) {
            aLiteral = Values.literal((BigDecimal) theObj);
        }
        else if (theObj instanceof BigInteger) {
            // Stored as its decimal string typed xsd:integer.
            aLiteral = Values.literal(theObj.toString(), XMLSchema.INTEGER);
        }
        else if (theObj instanceof Date) {
            // The calendar takes the JVM default time zone and locale before the date is applied.
            GregorianCalendar aInstance = (GregorianCalendar) GregorianCalendar.getInstance();
            aInstance.setTime((Date)theObj);
            aLiteral = Values.literal(aInstance);
        }
        else if (theObj instanceof GregorianCalendar) {
            aLiteral = Values.literal((GregorianCalendar) theObj);
        }
        else if (theObj instanceof Literal) {
            aLiteral = (Literal) theObj;
        }
        else if (theObj instanceof IRI) {
            // An IRI becomes a plain string literal of its text, not an IRI value.
            aLiteral = Values.literal(((IRI) theObj).stringValue());
        }

        return Optional.ofNullable(aLiteral);
    }

    public static String getLocalName(final IRI theObj) {
        try {
            // Reverses the URLEncoder step in toIRI, turning + back into a space.
            return URLDecoder.decode(theObj.getLocalName(), Charset.defaultCharset().name());
        }
        catch (UnsupportedEncodingException e) {
            return theObj.getLocalName();
        }
    }

    public static Object fromLiteral(final Literal theObj) {
        if (theObj.getDatatype() == null) {
            // A literal without a datatype, like any datatype not listed below, is returned as its
            // string.
            return theObj.stringValue();
        }
        else if (Datatype.INT.iri().equals(theObj.getDatatype())) {
            return theObj.intValue();
        }
        else if (Datatype.LONG.iri().equals(theObj.getDatatype())) {
            return theObj.longValue();
        }
        else if (Datatype.DOUBLE.iri().equals(theObj.getDatatype())) {
            return theObj.doubleValue();
        }
        else if (Datatype.FLOAT.iri().equals(theObj.getDatatype())) {
            return theObj.floatValue();
        }
        else if (Datatype.BOOLEAN.iri().equals(theObj.getDatatype())) {
            return theObj.booleanValue();
        }
        else if (Datatype.SHORT.iri().equals(theObj.getDatatype())) {
            return theObj.shortValue();
        }
        else if (Datatype.BYTE.iri().equals(theObj.getDatatype())) {
            return theObj.byteValue();
        }
        else if (Datatype.INTEGER.iri().equals(theObj.getDatatype())) {
            // INTEGER literals come back as BigInteger through integerValue.
            return theObj.integerValue();
        }
        else if (Datatype.STRING.iri().equals(theObj.getDatatype())) {
            return theObj.stringValue();
        }
        else if (Datatype.DECIMAL.iri().equals(theObj.getDatatype())) {
            return theObj.decimalValue();
        }
        else if (Datatype.DATETIME.iri().equals(theObj.getDatatype()) ||
                 Datatype.DATE.iri().equals(theObj.getDatatype())) {
            // Both date and dateTime literals come back as GregorianCalendar, so a Date passed to
            // toLiteral is not returned as a Date.
            return theObj.calendarValue().toGregorianCalendar();
        }
        else {
            return theObj.stringValue();
        }
    }
}
