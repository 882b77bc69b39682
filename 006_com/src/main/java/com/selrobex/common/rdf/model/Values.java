package com.selrobex.common.rdf.model;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Convenience class providing static factory methods for creating commonly used {@code Value}s.
 *
 */
public final class Values {

    /**
     * All helpers share the factory singleton, so blank node ids from bnode() come from one
     * counter and one prefix.
     */
    private static final DrasatorValueFactory FACTORY = DrasatorValueFactory.instance();
    
    /**
     * Constant representing a true Boolean literal.
     */
    public static final Literal TRUE = FACTORY.createLiteral(true);
    
    /**
     * Constant representing a false Boolean literal.
     */
    public static final Literal FALSE = FACTORY.createLiteral(false);

    /**
     * Function which will convert the string into a URI
     */
    public static final Function<String, URI> TO_URI = new Function<String, URI>() {
        // Goes through uri(), so a string without '#', '/' or ':' throws IllegalArgumentException
        // unless relative URIs are enabled.
        @Override
        public URI apply(final String theString) {
            return uri(theString);
        }
    };

    /**
     * Private constructor to prevent instantiation.
     */
    private Values() {
        // Thrown even if the constructor is reached by reflection.
        throw new AssertionError();
    }

    /**
     * Creates a URI from the given string representation.
     *
     * @param theURI
     *            A URI string.
     * @return A URI object for the given string.
     */
    public static URI uri(final String theURI) {
        // The string is trimmed and split at the first '#', else the last '/', else the last ':'.
        return FACTORY.createURI(theURI);
    }

    /**
     * Creates a URI from the supplied namespace and local part.
     *
     * @param theNameSpace
     *            The URI's namespace.
     * @param theLocalName
     *            The URI's local name.
     * @return A URI object.
     */
    public static URI uri(final String theNameSpace, final String theLocalName) {
        // The parts are joined and split again, so the namespace passed in is not necessarily the
        // one the URI reports.
        return FACTORY.createURI(theNameSpace, theLocalName);
    }

    /**
     * Creates a blank node.
     *
     * @return A BNode.
     */
    public static BNode bnode() {
        // Ids come from the shared factory's counter and UUID prefix, so repeated calls return
        // distinct ids.
        return FACTORY.createBNode();
    }

    /**
     * Creates a blank node using the supplied id for its internal identifier.
     *
     * @param theId
     *            A String uniquely identifying this blank node.
     * @return A BNode.
     */
    public static BNode bnode(final String theId) {
        return FACTORY.createBNode(theId);
    }

    /**
     * Creates a plain literal with the supplied content.
     *
     * @param theLabel
     *            The literal's label.
     * @return A Literal.
     */
    public static Literal literal(final String theLabel) {
        return FACTORY.createLiteral(theLabel);
    }

    /**
     * Creates a language tagged literal with the supplied content and language tag.
     *
     * @param theLabel
     *            The literal's content.
     * @param theLang
     *            The literal's language.
     * @return A Literal.
     */
    public static Literal literal(final String theLabel, final String theLang) {
        // A null language gives a plain literal.
        return FACTORY.createLiteral(theLabel, theLang);
    }

    /**
     * Creates a typed literal with the supplied content and datatype.
     *
     * @param theLabel
     *            The literal's content.
     * @param theURI
     *            The literal's datatype.
     * @return A Literal.
     */
    public static Literal literal(final String theLabel, final URI theURI) {
        return FACTORY.createLiteral(theLabel, theURI);
    }

    /**
     * Creates an xsd:boolean literal representing the supplied value.
     *
     * @param theBoolean
     *            A {@code boolean} value.
     * @return An xsd:boolean Literal.
     */
    public static Literal literal(final boolean theBoolean) {
        // Returns the shared constants, so no new object is made per call.
        return theBoolean ? TRUE : FALSE;
    }

    /**
     * Creates an xsd:byte literal representing the supplied value.
     *
     * @param theByte
     *            A {@code byte} value.
     * @return An xsd:byte Literal.
     */
    public static Literal literal(final byte theByte) {
        return FACTORY.createLiteral(theByte);
    }

    /**
     * Creates an xsd:short literal representing the supplied value.
     *
     * @param theShort
     *            A {@code short} value.
     * @return An xsd:short Literal.
     */
    public static Literal literal(final short theShort) {
        return FACTORY.createLiteral(theShort);
    }

    /**
     * Creates an xsd:int literal representing the supplied value.
     *
     * @param theInt
     *            An {@code int} value.
     * @return An xsd:int Literal.
     */
    public static Literal literal(final int theInt) {
    	return FACTORY.createLiteral(theInt);
    }

    /**
     * Creates a literal representing the supplied value with the supplied datatype.
     *
     * @param theInt
     *            An {@code int} value.
     * @param theDatatype
     *            The literal's datatype.
     * @return A Literal.
     */
    public static Literal literal(final int theInt, final URI theDatatype) {
    	// There is no int-with-datatype factory method, so the int widens to long and a long
    	// literal with this datatype is made.
    	return FACTORY.createLiteral(theInt, theDatatype);
    }

    /**
     * Creates an xsd:long literal representing the supplied value.
     *
     * @param theLong
     *            A {@code long} value.
     * @return An xsd:long Literal.
     */
    public static Literal literal(final long theLong) {
        return FACTORY.createLiteral(theLong);
    }

	/**
	 * Creates a literal representing the supplied value with the supplied datatype.
	 *
	 * @param theValue
	 *            A {@code long} value.
	 * @param theDatatype
	 *            The literal's datatype.
	 * @return A Literal.
	 */
	public static Literal literal(final long theValue, final URI theDatatype) {
		return FACTORY.createLiteral(theValue, theDatatype);
	}

    /**
     * Creates an xsd:float literal representing the supplied value.
     *
     * @param theFloat
     *            A {@code float} value.
     * @return An xsd:float Literal.
     */
    public static Literal literal(final float theFloat) {
        return FACTORY.createLiteral(theFloat);
    }

    /**
     * Creates an xsd:double literal representing the supplied value.
     *
     * @param theDouble
     *            A {@code double} value.
     * @return An xsd:double Literal.
     */
    public static Literal literal(final double theDouble) {
        return FACTORY.createLiteral(theDouble);
    }

    public static Literal literal(final BigDecimal theDecimal) {
        // Backed by Sesame's DecimalLiteralImpl, not a Drasator literal.
        return FACTORY.createLiteral(theDecimal);
    }

    /**
     * Creates an literal from the supplied {@code XMLGregorianCalendar} value.
     * <p></p>
     * The literal will have as its datatype the valued returned by the call to {@link XMLGregorianCalendar#getXMLSchemaType()}
     * and converted to a {@link URI} using {@link org.openrdf.model.datatypes.XMLDatatypeUtil#qnameToURI(QName)}
     *
     * @param theCalendar the calendar value for this literal
     * @return a new literal for the calendar type, with the appropriate calendar type
     */
    public static Literal literal(final XMLGregorianCalendar theCalendar) {
        // Throws IllegalStateException when the set fields match no XSD date or time type.
        return FACTORY.createLiteral(theCalendar);
    }

	public static Literal literal(final XMLGregorianCalendar theCalendar, final URI theDatatype) {
		// The datatype is taken as given, not checked against the calendar fields.
		return FACTORY.createLiteral(theCalendar, theDatatype);
	}

    /**
     * Creates a calendar literal representing the supplied {@code GregorianCalendar} value.
     *
     * @param theDate
     *            A {@code GregorianCalendar} object value.
     * @return A calendar Literal.
     */
    public static Literal literal(final GregorianCalendar theDate) {
        // The calendar's own time zone and fields are kept, so a full date and time gives
        // xsd:dateTime.
        return FACTORY.createLiteral(theDate);
    }

	public static Literal literal(final Duration theDuration) {
		// Always typed xsd:duration, whatever fields the duration has.
		return FACTORY.createLiteral(theDuration);
	}

	/**
	 * Create a literal from the supplied duration and type
	 *
	 * @param theDuration the duration 
	 * @param theDurationDatatype the actual type of the literal, not necessarilly a plain xsd:duration
	 * @return the new literal
	 */
	public static Literal literal(final Duration theDuration, final URI theDurationDatatype) {
		return FACTORY.createLiteral(theDuration, theDurationDatatype);
	}

    /**
     * Creates a new statement with the supplied subject, predicate and object.
     *
     * @param theSubject
     *            The statement's subject.
     * @param thePredicate
     *            The statement's predicate.
     * @param theObject
     *            The statement's object.
     * @return The statement.
     */
    public static Statement statement(final Resource theSubject, final URI thePredicate, final Value theObject) {
        return FACTORY.createStatement(theSubject, thePredicate, theObject);
    }

    /**
     * Creates a new statement with the supplied subject, predicate, object and
     * (optional) context.
     *
     * @param theSubject
     *            The statement's subject.
     * @param thePredicate
     *            The statement's predicate.
     * @param theObject
     *            The statement's object.
     * @param theContext
     *            The statement's context.
     * @return The statement.
     */
    public static Statement statement(final Resource theSubject, final URI thePredicate, final Value theObject, final Resource theContext) {
        // A null context gives a statement without a context.
        return FACTORY.createStatement(theSubject, thePredicate, theObject, theContext);
    }

    /**
     * Creates a new RDF Namespace object.
     *
     * @param thePrefix
     *            The namespace prefix.
     * @param theNamespace
     *            The namespace value.
     * @return A Namespace.
     */
    public static Namespace namespace(final String thePrefix, final String theNamespace) {
        return FACTORY.createNamespace(thePrefix, theNamespace);
    }
}
