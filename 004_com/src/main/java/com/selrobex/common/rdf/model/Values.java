package com.selrobex.common.rdf.model;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.Optional;
import java.util.regex.Pattern;

import com.google.common.base.Function;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.datatypes.XMLDatatypeUtil;

/**
 * A collection of utility methods to create RDF entities.
 *
 */
public final class Values {

	/**
	 * The factory instance
	 */
	private static final DrasatorValueFactory FACTORY = DrasatorValueFactory.instance();

	/**
	 * Shared constants handed out by literal(boolean), so no new boolean literal is created per
	 * call.
	 */
	public static final Literal TRUE = FACTORY.createLiteral(true);
	public static final Literal FALSE = FACTORY.createLiteral(false);

	/**
	 * No instances
	 */
	private Values() {
		// Throws even when the constructor is reached by reflection; the class only holds static
		// helpers.
		throw new AssertionError();
	}

	/**
	 * Create a new IRI.
	 *
	 * @param uri the uri of the IRI
	 * @return the RDF IRI
	 */
	public static IRI iri(final String uri) {
		// Every helper goes through the one factory instance, so all values created here come from
		// the same factory.
		return FACTORY.createIRI(uri);
	}

	/**
	 * Create a new IRI.
	 *
	 * @param nameSpace the namespace of the IRI
	 * @param localName the local name of the IRI
	 * @return the RDF IRI
	 */
	public static IRI iri(final String nameSpace, final String localName) {
		return FACTORY.createIRI(nameSpace, localName);
	}

	/**
	 * Converts a string into an IRI with {@link #uri(String)}.
	 */
	public static final Function<String, IRI> TO_URI = Values::uri;

	/**
	 * The IRI of the string; the same as {@link #iri(String)}, under the name older callers use.
	 */
	public static IRI uri(final String theURI) {
		return iri(theURI);
	}

	/**
	 * The IRI of the namespace and local name; the same as {@link #iri(String, String)}.
	 */
	public static IRI uri(final String theNameSpace, final String theLocalName) {
		return iri(theNameSpace, theLocalName);
	}

	/**
	 * Create a new BNode with a random name.
	 *
	 * @return the RDF BNode
	 */
	public static BNode bnode() {
		return FACTORY.createBNode();
	}

	/**
	 * Create a new BNode with the given <tt>theId</tt>
	 *
	 * @param theId the id of the BNode
	 * @return The RDF BNode
	 */
	public static BNode bnode(final String theId) {
		return FACTORY.createBNode(theId);
	}

	/**
	 * Creates an RDF Literal with the given <b><tt>theLabel></tt></b>.
	 *
	 * @param theLabel the label of the Literal
	 * @return the RDF Literal
	 */
	public static Literal literal(final String theLabel) {
		return FACTORY.createLiteral(theLabel);
	}

	/**
	 * Creates an RDF Literal with the given <b><tt>theLabel></tt></b> and <b><tt>theLang</tt></b>.
	 *
	 * @param theLabel The label of the Literal
	 * @param theLang The language tag of the Literal
	 * @return the RDF Literal
	 */
	public static Literal literal(final String theLabel, final String theLang) {
		return FACTORY.createLiteral(theLabel, theLang);
	}

	/**
	 * Creates an RDF Literal with the given <b><tt>theLabel></tt></b> and <b><tt>theDatatype</tt></b>, by parsing the
	 * label immediately
	 *
	 * @param theLabel The label of the Literal
	 * @param theDatatype The datatype of the Literal
	 * @return The RDF Literal
	 */
	public static Literal literal(final String theLabel, final IRI theDatatype) {
		// Unlike literal(String) and literal(String, String), this overload asks the factory to
		// parse the label when the literal is created.
		return FACTORY.createEagerlyParsedLiteral(theLabel, theDatatype);
	}

	/**
	 * Creates an RDF Literal with the given <b><tt>theLabel></tt></b> and datatype built in to
	 * DrasatorValueFactory#Datatype
	 */
	public static Literal literal(final String theLabel, final DrasatorValueFactory.Datatype theDatatype) {
		return FACTORY.createLiteral(theLabel, theDatatype);
	}

	/**
	 * Creates a XMLSchema boolean Literal from the given <b><tt>theBoolean</tt></b>.
	 * Cached for one of the two values.
	 *
	 * @param theBoolean the value of the Literal
	 * @return The RDF Literal
	 */
	public static Literal literal(final boolean theBoolean) {
		// Both values return the shared constants, so literals made here are the same instances as
		// TRUE and FALSE.
		return theBoolean ? TRUE : FALSE;
	}

	/**
	 * Creates a XMLSchema byte Literal from the given <b><tt>theByte</tt></b>.
	 *
	 * @param theByte the value of the Literal
	 * @return the RDF Literal
	 */
	public static Literal literal(final byte theByte) {
		return FACTORY.createLiteral(theByte);
	}

	/**
	 * Creates a XMLSchema short Literal from the given <b><tt>theShort</tt></b>.
	 *
	 * @param theShort the value of the Literal
	 * @return the RDF Literal
	 */
	public static Literal literal(final short theShort) {
		return FACTORY.createLiteral(theShort);
	}

	/**
	 * Creates a XMLSchema int Literal from the given <b><tt>theInt</tt></b>.
	 *
	 * @param theInt the value of the Literal
	 * @return the RDF Literal
	 */
	public static Literal literal(final int theInt) {
		return FACTORY.createLiteral(theInt);
	}

	public static Literal literal(final int theInt, final DrasatorValueFactory.Datatype theDatatype) {
		return FACTORY.createLiteral(theInt, theDatatype);
	}

	/**
	 * Creates a XMLSchema long Literal from the given <b><tt>theLong</tt></b>.
	 *
	 * @param theLong the value of the Literal
	 * @return the RDF Literal
	 */
	public static Literal literal(final long theLong) {
		return FACTORY.createLiteral(theLong);
	}

	public static Literal literal(final long theValue, final DrasatorValueFactory.Datatype theDatatype) {
		return FACTORY.createLiteral(theValue, theDatatype);
	}

	/**
	 * Creates a XMLSchema float Literal from the given <b><tt>theFloat</tt></b>.
	 *
	 * @param theFloat the value of the Literal
	 * @return the RDF Literal
	 */
	public static Literal literal(final float theFloat) {
		return FACTORY.createLiteral(theFloat);
	}

	/**
	 * Creates a XMLSchema double Literal from the given <b><tt>theDouble</tt></b>.
	 *
	 * @param theDouble the value of the Literal
	 * @return the RDF Literal
	 */
	public static Literal literal(final double theDouble) {
		return FACTORY.createLiteral(theDouble);
	}

	/**
	 * Creates an XMLSchema decimal Literal from the given <b><tt>theDecimal</tt></b>.
	 *
	 * @param theDecimal the value of the Literal
	 * @return The RDF Literal
	 */
	public static Literal literal(final BigDecimal theDecimal) {
		return FACTORY.createLiteral(theDecimal);
	}

	/**
	 * Creates an XMLSchema integer Literal from the given <b><tt>theInt</tt></b>.
	 *
	 * @param theInt the value of the Literal
	 * @return The RDF Literal
	 */
	public static Literal literal(final BigInteger theInt) {
		return FACTORY.createLiteral(theInt);
	}

	/**
	 * Create an XMLSchema dateTime Literal from the given <b><tt>theCalendar</tt></b>
	 *
	 * @param theCalendar the value of the Literal
	 * @return The RDF Literal
	 */
	public static Literal literal(final XMLGregorianCalendar theCalendar) {
		return FACTORY.createLiteral(theCalendar);
	}

	/**
	 *
	 * Creates a XMLGregorianCalendar (temporal) Literal with the given <b><tt>theCalendar</tt></b> and <b><tt>theDatatype</tt></b>.
	 *
	 * @param theCalendar the value of the Literal
	 * @param theDatatype the Datatype of the literal
	 * @return The RDF Literal
	 */
	public static Literal literal(final XMLGregorianCalendar theCalendar, final IRI theDatatype) {
		return FACTORY.createLiteral(theCalendar, theDatatype);
	}

	/**
	 * Creates a XMLGregorianCalendar (temporal) Literal with the given <b><tt>theCalendar</tt></b> and <b><tt>theDatatype</tt></b>
	 * in the DrasatorValueFactory#Datatype enumeration.
	 *
	 * @param theCalendar the value of the Literal
	 * @param theDatatype the Datatype of the literal
	 * @return The RDF Literal
	 */
	public static Literal literal(final XMLGregorianCalendar theCalendar, final DrasatorValueFactory.Datatype theDatatype) {
		return FACTORY.createLiteral(theCalendar, theDatatype);
	}

	/**
	 * Create an XMLSchema dateTime Literal from the given <b><tt>theDate</tt></b>.
	 *
	 * @param theDate the value of the Literal
	 * @return The RDF Literal
	 */
	public static Literal literal(final GregorianCalendar theDate) {
		return FACTORY.createLiteral(theDate);
	}

	/**
	 * Create a Literal representing <b><tt>theDuration</tt></b>.
	 *
	 * @param theDuration the value of the Literal
	 * @return The RDF Literal
	 */
	public static Literal literal(final Duration theDuration) {
		return FACTORY.createLiteral(theDuration);
	}

	/**
	 * Create a Literal representing <b><tt>theDuration</tt></b> and <b><tt>theDurationDatatype</tt></b>
	 *
	 * @param theDuration the value of the Literal
	 * @param theDurationDatatype the Datatype of the Literal
	 * @return The RDF Literal
	 */
	public static Literal literal(final Duration theDuration, final IRI theDurationDatatype) {
		return FACTORY.createLiteral(theDuration, theDurationDatatype);
	}

	/**
	 * Creates a new Statement with the supplied <b><tt>subject</tt></b>, <b><tt>predicate</tt></b> and <b><tt>object</tt></b>.
	 *
	 * @param subject The Statements subject
	 * @param predicate The Statements predicate
	 * @param object The Statements object
	 * @return The RDF Statement
	 */
	public static Statement statement(final Resource subject, final IRI predicate, final Value object) {
		return FACTORY.createStatement(subject, predicate, object);
	}

	/**
	 * Creates a new Statement with the supplied <b><tt>subject</tt></b>, <b><tt>predicate</tt></b>,
	 * <b><tt>object</tt></b> and <b><tt>context</tt></b>.
	 *
	 * @param subject The Statements subject
	 * @param predicate The Statements predicate
	 * @param object The Statements object
	 * @param context The Statements context
	 * @return the RDF Statement
	 */
	public static Statement statement(final Resource subject, final IRI predicate, final Value object, final Resource context) {
		return FACTORY.createStatement(subject, predicate, object, context);
	}

	/**
	 * Create a Namespace with the supplied <b><tt>prefix</tt></b> and <b><tt>namespace</tt></b>.
	 *
	 * @param prefix The prefix of the Namespace to create
	 * @param namespace The uri of the Namespace to create
	 * @return The RDF Namespace
	 */
	public static Namespace namespace(final String prefix, final String namespace) {
		return FACTORY.createNamespace(prefix, namespace);
	}

	/**
	 * Language tag shape: a primary subtag of 1 to 8 letters, then any number of hyphen-led
	 * subtags of 1 to 8 letters or digits. "en-US" and "zh-Hant-TW" match; "en_US", "abcdefghi"
	 * and "" do not.
	 */
	private static final Pattern RFC3066 = Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");
	
	/**
	 * Determine whether or not the Literal is valid
	 * @param theLiteral the literal to check
	 * @return if it is valid
	 */
	public static boolean isValid(final Literal theLiteral) {
		// A language tag takes precedence, so a tagged literal is judged only on the tag's shape
		// and its label is not checked.
		Optional<String> aLang = theLiteral.getLanguage();
		if (aLang.isPresent()) {
			return RFC3066.matcher(aLang.get()).matches();
		}
		else {
			final IRI aDatatype = theLiteral.getDatatype();

			// Only XML Schema datatypes are checked against their lexical rules. A null datatype
			// or one from any other namespace is always reported valid.
			if (aDatatype != null
					&& aDatatype.getNamespace().equals("http://www.w3.org/2001/XMLSchema#")) {
				try {
					return XMLDatatypeUtil.isValidValue(theLiteral.getLabel(), aDatatype);
				}
				catch (Exception e) {
					return false;
				}
			}
			else {
				return true;
			}
		}
	}
	
	/**
	 * Determine whether or not the Value is valid. If it is not a Literal, it is always
	 * valid.
	 * @param theValue the value to check
	 * @return if it is valid
	 */
	public static boolean isValid(final Value theValue) {
		// A null Value is reported valid, since instanceof is false for null. A null typed as
		// Literal goes to the other overload instead.
		return !(theValue instanceof Literal) || isValid((Literal)theValue);
	}

	/**
	 * Derives a duration literal from given <b><tt>theResultDuration</tt></b> and <b><tt>theDurationType</tt></b>.
	 *
	 * @param theResultDuration the duration of the Literal
	 * @param theDurationType the Datatype of the Literal
	 * @return The RDF Literal
	 */
	public static Value literal(final Duration theResultDuration, DrasatorValueFactory.Datatype theDurationType) {
		// Unlike the other literal overloads, this returns Value rather than Literal and
		// constructs the literal directly instead of going through the factory.
		return new DrasatorDurationLiteral(theResultDuration, theDurationType);
	}
}
