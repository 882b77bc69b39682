/*
 * Builds Sesame model values from the package's Drasator-backed classes through one lazily created
 * shared instance. URIs, blank nodes and each Java literal type map to a dedicated value class;
 * BigDecimal instead falls back to Sesame's decimal literal. Statements use Sesame implementations
 * and namespaces use package ones. Blank-node IDs come from a per-instance random prefix plus an
 * atomic counter. The calendar creators share one DatatypeFactory made in the constructor, so if
 * creating it fails, only calls that reach it fail, and they fail later.
 */
package com.selrobex.common.rdf.model;

import com.google.common.collect.Iterables;
import com.google.common.collect.ObjectArrays;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.datatypes.XMLDatatypeUtil;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.DecimalLiteralImpl;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.vocabulary.XMLSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of {@link ValueFactory} that uses the Drasator backed implementation of Value operations</p>
 *
 */
public final class DrasatorValueFactory implements ValueFactory {

	/**
	 * Used only to report a failed DatatypeFactory creation in the constructor.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorValueFactory.class);

    /**
     * Together with BNODE_SEP, this starts every generated blank-node ID; see bnodePrefix.
     */
    private static final String BNODE_PREFIX = "bnode";

    private static final char BNODE_SEP = '_';

    /**
     * Inner namespace containing common XSD datatypes as pre-defined {@link URI}s.
     */
    public static class XSD {

	    /**
	     * Constants built from a full string go through DrasatorURI's one-argument constructor,
	     * which splits the namespace and local name at the first '#'. The others pass the two
	     * parts already split. Equality uses only the joined string, so both forms equal Sesame's
	     * XMLSchema URIs with the same text.
	     */
	    public static final URI BOOLEAN = new DrasatorURI(XMLSchema.BOOLEAN.toString());

        public static final URI INT = new DrasatorURI(XMLSchema.INT.toString());

        public static final URI INTEGER = new DrasatorURI(XMLSchema.INTEGER.toString());

        public static final URI LONG = new DrasatorURI(XMLSchema.LONG.toString());

        public static final URI FLOAT = new DrasatorURI(XMLSchema.FLOAT.toString());

        public static final URI DOUBLE = new DrasatorURI(XMLSchema.DOUBLE.toString());

        public static final URI BYTE = new DrasatorURI(XMLSchema.BYTE.toString());

        public static final URI SHORT = new DrasatorURI(XMLSchema.SHORT.toString());

        public static final URI STRING = new DrasatorURI(XMLSchema.STRING.toString());

        /**
         * In the two-argument form, the namespace and local name are stored as given rather than
         * being re-split.
         */
        public static final URI TIME = new DrasatorURI(XMLSchema.TIME.getNamespace(), XMLSchema.TIME.getLocalName());

        public static final URI DATE = new DrasatorURI(XMLSchema.DATE.getNamespace(), XMLSchema.DATE.getLocalName());

        public static final URI GYEARMONTH = new DrasatorURI(XMLSchema.GYEARMONTH.getNamespace(), XMLSchema.GYEARMONTH.getLocalName());

        public static final URI GYEAR = new DrasatorURI(XMLSchema.GYEAR.getNamespace(), XMLSchema.GYEAR.getLocalName());

        public static final URI GMONTHDAY = new DrasatorURI(XMLSchema.GMONTHDAY.getNamespace(), XMLSchema.GMONTHDAY.getLocalName());

        public static final URI GDAY = new DrasatorURI(XMLSchema.GDAY.getNamespace(), XMLSchema.GDAY.getLocalName());

        public static final URI GMONTH = new DrasatorURI(XMLSchema.GMONTH.getNamespace(), XMLSchema.GMONTH.getLocalName());
        
        public static final URI BASE64BINARY = new DrasatorURI(XMLSchema.BASE64BINARY.getNamespace(), XMLSchema.BASE64BINARY.getLocalName());
        
        public static final URI HEXBINARY = new DrasatorURI(XMLSchema.HEXBINARY.getNamespace(), XMLSchema.HEXBINARY.getLocalName());
        
        public static final URI DECIMAL = new DrasatorURI(XMLSchema.DECIMAL.getNamespace(), XMLSchema.DECIMAL.getLocalName());
        
        public static final URI ANYURI = new DrasatorURI(XMLSchema.ANYURI.getNamespace(), XMLSchema.ANYURI.getLocalName());
        
        public static final URI QNAME = new DrasatorURI(XMLSchema.QNAME.getNamespace(), XMLSchema.QNAME.getLocalName());
        
        public static final URI NOTATION = new DrasatorURI(XMLSchema.NOTATION.getNamespace(), XMLSchema.NOTATION.getLocalName());
        
        public static final URI NORMALIZEDSTRING = new DrasatorURI(XMLSchema.NORMALIZEDSTRING.getNamespace(), XMLSchema.NORMALIZEDSTRING.getLocalName());
        
        public static final URI TOKEN = new DrasatorURI(XMLSchema.TOKEN.getNamespace(), XMLSchema.TOKEN.getLocalName());
        
        public static final URI LANGUAGE = new DrasatorURI(XMLSchema.LANGUAGE.getNamespace(), XMLSchema.LANGUAGE.getLocalName());
        
        public static final URI NMTOKEN = new DrasatorURI(XMLSchema.NMTOKEN.getNamespace(), XMLSchema.NMTOKEN.getLocalName());
        
        public static final URI NMTOKENS = new DrasatorURI(XMLSchema.NMTOKENS.getNamespace(), XMLSchema.NMTOKENS.getLocalName());
        
        public static final URI NAME = new DrasatorURI(XMLSchema.NAME.getNamespace(), XMLSchema.NAME.getLocalName());
        
        public static final URI NCNAME = new DrasatorURI(XMLSchema.NCNAME.getNamespace(), XMLSchema.NCNAME.getLocalName());
        
        public static final URI ID = new DrasatorURI(XMLSchema.ID.getNamespace(), XMLSchema.ID.getLocalName());
        
        public static final URI IDREF = new DrasatorURI(XMLSchema.IDREF.getNamespace(), XMLSchema.IDREF.getLocalName());
        
        public static final URI IDREFS = new DrasatorURI(XMLSchema.IDREFS.getNamespace(), XMLSchema.IDREFS.getLocalName());
        
        public static final URI ENTITY = new DrasatorURI(XMLSchema.ENTITY.getNamespace(), XMLSchema.ENTITY.getLocalName());
        
        public static final URI ENTITIES = new DrasatorURI(XMLSchema.ENTITIES.getNamespace(), XMLSchema.ENTITIES.getLocalName());
        
        public static final URI NON_POSITIVE_INTEGER = new DrasatorURI(XMLSchema.NON_POSITIVE_INTEGER.getNamespace(), XMLSchema.NON_POSITIVE_INTEGER.getLocalName());
        
        public static final URI NEGATIVE_INTEGER = new DrasatorURI(XMLSchema.NEGATIVE_INTEGER.getNamespace(), XMLSchema.NEGATIVE_INTEGER.getLocalName());
        
        public static final URI NON_NEGATIVE_INTEGER = new DrasatorURI(XMLSchema.NON_NEGATIVE_INTEGER.getNamespace(), XMLSchema.NON_NEGATIVE_INTEGER.getLocalName());
        
        public static final URI POSITIVE_INTEGER = new DrasatorURI(XMLSchema.POSITIVE_INTEGER.getNamespace(), XMLSchema.POSITIVE_INTEGER.getLocalName());
        
        public static final URI UNSIGNED_LONG = new DrasatorURI(XMLSchema.UNSIGNED_LONG.getNamespace(), XMLSchema.UNSIGNED_LONG.getLocalName());
        
        public static final URI UNSIGNED_INT = new DrasatorURI(XMLSchema.UNSIGNED_INT.getNamespace(), XMLSchema.UNSIGNED_INT.getLocalName());
        
        public static final URI UNSIGNED_SHORT = new DrasatorURI(XMLSchema.UNSIGNED_SHORT.getNamespace(), XMLSchema.UNSIGNED_SHORT.getLocalName());
        
        public static final URI UNSIGNED_BYTE = new DrasatorURI(XMLSchema.UNSIGNED_BYTE.getNamespace(), XMLSchema.UNSIGNED_BYTE.getLocalName());

        public static final URI DATETIME = new DrasatorURI(XMLSchema.DATETIME.toString());

        public static final URI DURATION = new DrasatorURI(XMLSchema.DURATION.toString());
        
        public static final URI DURATION_DAYTIME = new DrasatorURI(XMLSchema.DAYTIMEDURATION.toString());

        /**
         * Built from literal text rather than an XMLSchema constant. The one-argument constructor
         * splits it at '#' into the XML Schema namespace and the local name yearMonthDuration.
         */
        public static final URI DURATION_YEARMONTH = new DrasatorURI("http://www.w3.org/2001/XMLSchema#yearMonthDuration");
    }
    
    /**
     * Set on the first call to instance(). Because that method is synchronized, concurrent first
     * calls still create only one factory.
     */
    private static DrasatorValueFactory INSTANCE;

    public static synchronized DrasatorValueFactory instance() {
        if (INSTANCE == null) {
            INSTANCE = new DrasatorValueFactory();
        }
        return INSTANCE;
    }

    /**
     * Starts at 1 and is incremented atomically, so concurrent createBNode calls on this instance
     * get distinct suffixes.
     */
    private final AtomicLong nextBNodeID = new AtomicLong(1);

    /**
     * Evaluated once per factory as "bnode_", then a random UUID with every '-' turned into '_',
     * then '_'. createBNode appends the counter to this prefix, so successive IDs differ only in
     * their trailing number.
     */
    private final String bnodePrefix = BNODE_PREFIX + BNODE_SEP + UUID.randomUUID().toString().replace('-', '_') + BNODE_SEP;

    private final DatatypeFactory mDatatypeFactory;

    /**
     * A DatatypeFactory failure is logged and leaves mDatatypeFactory null rather than failing
     * construction. getDatatypeFactory turns that null into a RuntimeException on first use.
     */
    private DrasatorValueFactory() {
        DatatypeFactory aDatatypeFactory = null;
        try {
            aDatatypeFactory = DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException e) {
        	LOGGER.error("Cannot create javax.xml.datatype.DatatypeFactory instance", e);
        }
        mDatatypeFactory = aDatatypeFactory;
    }

    @Override
    public URI createURI(String theURI) {
        return new DrasatorURI(theURI);
    }

    @Override
    public URI createURI(String theNS, String theLocalName) {
        return new DrasatorURI(theNS + theLocalName);
    }

    @Override
    public BNode createBNode() {
        // getAndIncrement returns the old value, so the first generated node ends in 1, the next
        // in 2.
        return createBNode(bnodePrefix + nextBNodeID.getAndIncrement());
    }

    @Override
    public BNode createBNode(String theId) {
        // A caller-supplied ID is used as given, with no prefix added.
        return new DrasatorBNode(theId);
    }

    @Override
    public Literal createLiteral(String theLabel) {
        return new DrasatorPlainLiteral(theLabel);
    }

    @Override
    public Literal createLiteral(String theLabel, String theLang) {
        // A null language tag yields a plain literal, the same result as createLiteral(String).
        return theLang != null ? new DrasatorLanguageLiteral(theLabel, theLang) : new DrasatorPlainLiteral(theLabel);
    }

    @Override
    public Literal createLiteral(String theLabel, URI theURI) {
        // The label is stored unparsed. A label that does not fit the datatype fails only later,
        // when a value getter parses it.
        return new DrasatorTypedLiteral(theLabel, theURI);
    }

    @Override
    public Literal createLiteral(boolean theBoolean) {
        return DrasatorBooleanLiteral.create(theBoolean);
    }

    @Override
    public Literal createLiteral(byte theByte) {
        return new DrasatorByteLiteral(theByte);
    }

    @Override
    public Literal createLiteral(short theShort) {
        return new DrasatorShortLiteral(theShort);
    }

    @Override
    public Literal createLiteral(int theInt) {
        return new DrasatorIntLiteral(theInt);
    }
    
    /**
     * This overload is not part of ValueFactory. createLiteral(Number) uses it to tag int and long
     * values with a chosen datatype such as xsd:integer.
     */
    public Literal createLiteral(long theValue, URI theDatatype) {
    	return new DrasatorLongLiteral(theValue, theDatatype);
    }

    @Override
    public Literal createLiteral(long theLong) {
        return new DrasatorLongLiteral(theLong);
    }

    @Override
    public Literal createLiteral(float theFloat) {
        return new DrasatorFloatLiteral(theFloat);
    }

    @Override
    public Literal createLiteral(double theDouble) {
        return new DrasatorDoubleLiteral(theDouble);
    }

    public Literal createLiteral(BigDecimal theDecimal) {
    	// Decimals use the Sesame DecimalLiteralImpl, not a Drasator-backed literal.
    	return new DecimalLiteralImpl(theDecimal);
    }

    @Override
    public Literal createLiteral(XMLGregorianCalendar theCalendar) {
        // The datatype is derived from the calendar's set fields. getXMLSchemaType throws
        // IllegalStateException when those fields match no XML Schema date/time type.
        return new DrasatorCalendarLiteral(theCalendar, XMLDatatypeUtil.qnameToURI(theCalendar.getXMLSchemaType()));
    }
    
    public Literal createLiteral(XMLGregorianCalendar theCalendar, URI theDatatype) {
        return new DrasatorCalendarLiteral(theCalendar, theDatatype);
    }

    @Override
    public Literal createLiteral(Date theDate) {
        // The new calendar takes the default time zone, so the literal carries that zone's offset.
        // All fields end up set, so the derived datatype is xsd:dateTime.
        GregorianCalendar aCal = new GregorianCalendar();
        aCal.setTime(theDate);

        return createLiteral(getDatatypeFactory().newXMLGregorianCalendar(aCal));
    }

    public Literal createLiteral(GregorianCalendar aCal) {
        // Follows the same path as the Date overload without the Date conversion, and keeps the
        // calendar's own zone.
        return createLiteral(getDatatypeFactory().newXMLGregorianCalendar(aCal));
    }

    public DatatypeFactory getDatatypeFactory() {
        // Fails here with a clear message, rather than with a NullPointerException, when the
        // constructor could not create the factory.
        if (mDatatypeFactory == null) {
            throw new RuntimeException("No instance available for javax.xml.datatype.DatatypeFactory");
        }
        return mDatatypeFactory;
    }
    
    public Literal createLiteral(Duration aDuration) {
    	// The datatype defaults to xsd:duration; the two-argument form gives the dayTime or
    	// yearMonth subtypes.
    	return new DrasatorDurationLiteral(aDuration, XMLSchema.DURATION);
    }
    
    public Literal createLiteral(Duration theDuration, URI theDurationType) {
        return new DrasatorDurationLiteral(theDuration, theDurationType);
    }

    /**
     * Each boxed type maps to a fixed literal: Integer, Long and BigInteger become xsd:integer,
     * Double becomes an xsd:decimal label in plain notation (0.5 gives "0.5"), Float, Byte and
     * Short keep their own types, and BigDecimal goes to the decimal literal. Any other Number
     * subclass, such as AtomicLong, is rejected with IllegalArgumentException.
     */
    public Literal createLiteral(Number theNumber) {
        // None of the listed types is a subtype of another, so the order of these checks does not
        // change which branch matches.
        if (theNumber instanceof Integer) {
            // The int widens to long and reaches createLiteral(long, URI), so 5 becomes a
            // long-backed literal tagged xsd:integer.
            return createLiteral(theNumber.intValue(), XMLSchema.INTEGER);
        }
        else if (theNumber instanceof BigInteger) {
            // Values of any size go through the string-labelled typed literal, so nothing is
            // truncated: 2^64 keeps all 20 digits.
            return createLiteral(((BigInteger) theNumber).toString(), XMLSchema.INTEGER);
        }
        else if (theNumber instanceof Float) {
            return createLiteral(theNumber.floatValue());
        }
        else if (theNumber instanceof Double) {
            // toPlainString avoids exponent notation, which xsd:decimal does not allow, so 1e20
            // gives "100000000000000000000" rather than "1.0E+20". NaN or an infinity makes
            // BigDecimal.valueOf throw NumberFormatException.
            return createLiteral(BigDecimal.valueOf(theNumber.doubleValue()).toPlainString(), XMLSchema.DECIMAL);
        }
        else if (theNumber instanceof Byte) {
            return createLiteral(theNumber.byteValue());
        }
        else if (theNumber instanceof Short) {
            return createLiteral(theNumber.shortValue());
        }
        else if (theNumber instanceof BigDecimal) {
            return createLiteral((BigDecimal) theNumber);
        }
        else if (theNumber instanceof Long) {
            // Like Integer, the value keeps its long form but is tagged xsd:integer.
            return createLiteral(theNumber.longValue(), XMLSchema.INTEGER);
        }
        else {
            throw new IllegalArgumentException("Unsupported number type.");
        }
    }

    @Override
    public Statement createStatement(Resource theSubj, URI thePred, Value theObj) {
        return new StatementImpl(theSubj, thePred, theObj);
    }

    @Override
    public Statement createStatement(Resource theSubj, URI thePred, Value theObject, Resource theContext) {
        // A null context yields a context-free statement instead of a ContextStatementImpl holding
        // null.
        if (theContext == null) {
            return new StatementImpl(theSubj, thePred, theObject);
        }
        else {
            return new ContextStatementImpl(theSubj, thePred, theObject, theContext);
        }
    }

    public Namespaces createNamespaces(Namespace theNamespace, Namespace... theOthers) {
        // The varargs array is null when a caller passes an explicit null array. Both null and
        // empty give a set holding only theNamespace.
        if (theOthers == null || theOthers.length == 0) {
            return new ImmutableNamespaces(theNamespace);
        }
        else {
            // concat puts theNamespace first, then theOthers in their given order.
            return new ImmutableNamespaces(ObjectArrays.concat(theNamespace, theOthers));
        }
    }
    
    public Namespaces concatNamespaces(Iterable<Namespaces> theNamespaces) {
        // Each Namespaces is iterated for its Namespace elements, and all are flattened into one
        // sequence in the given order.
        return new ImmutableNamespaces(Iterables.concat(theNamespaces));
    }

    public Namespaces createNamespaces(Iterable<Namespace> theNamespaces) {
        return new ImmutableNamespaces(theNamespaces);
    }

    public Namespace createNamespace(String thePrefix, String theNamespace) {
        return new DrasatorNamespace(thePrefix, theNamespace);
    }

	/**
	 * Builds a calendar with only the year field set, leaving the rest undefined, so "12" gives
	 * year 12. Non-numeric text makes Integer.parseInt throw NumberFormatException.
	 */
	static XMLGregorianCalendar parseGYear(String theYear) {
		XMLGregorianCalendar aCalendar = instance().mDatatypeFactory.newXMLGregorianCalendar();
		aCalendar.setYear(Integer.parseInt(theYear));
		return aCalendar;
	}
	
}
