/*
 * Creates RDF terms as one shared factory: IRIs, blank nodes, typed literals, statements and
 * namespace sets. The Datatype enum maps each known datatype IRI to a constant, and the factory
 * uses that lookup to choose a literal class. createLiteral(label, IRI) defers parsing by wrapping
 * known types in GeneralDrasatorBuiltInLiteral. createEagerlyParsedLiteral and
 * createLiteral(label, Datatype) build a typed class instead, and fall back to the general wrapper
 * when parsing fails. The instance keeps a blank-node counter, a random blank-node prefix and a
 * DatatypeFactory; that factory is null when JAXP setup fails, and then every Date or
 * GregorianCalendar conversion throws.
 */
package com.selrobex.common.rdf.model;

import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ObjectArrays;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.vocabulary.XMLSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The createURI methods still return the older org.openrdf URI type, so deprecation warnings are
 * suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
public final class DrasatorValueFactory implements ValueFactory {

    /**
     * Used only by the constructor, to report that no DatatypeFactory could be created.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorValueFactory.class);

    /**
     * First part of every generated blank-node id; see bnodePrefix for the full layout.
     */
    private static final String BNODE_PREFIX = "bnode";

    /**
     * Separator between the parts of a generated blank-node id; it also replaces the dashes of the
     * UUID.
     */
    private static final char BNODE_SEP = '_';

    /*
     * This implementation of the singleton pattern exploits the rules for static initialization
     * in Java for lazy construction of the singleton while also getting thread-safety.
     * Static initializers are not finalized until the class is first accessed, which in this case
     * is the invocation of DrasatorValueFactory.instance(); The JVM ensures that
     * static initialization is done atomically.
     */
    private static class DrasatorValueFactoryInstanceHolder {
        /**
         * Built once, on the first call to instance(), under the JVM's class-initialization lock,
         * so concurrent first calls share one object.
         */
        private static final DrasatorValueFactory INSTANCE = new DrasatorValueFactory();

        /* No need for private constructor since inner class is private */
    }
    /**
     * Each constant holds the IRI of one datatype and is the key used to pick a literal class. Two
     * constants whose IRIs have the same text would make the ALL map fail to build, and class
     * initialization would fail with it.
     */
    public enum Datatype {
        BOOLEAN(XMLSchema.BOOLEAN),
        INT(XMLSchema.INT),
        INTEGER(XMLSchema.INTEGER),
        LONG(XMLSchema.LONG),
        FLOAT(XMLSchema.FLOAT),
        DOUBLE(XMLSchema.DOUBLE),
        BYTE(XMLSchema.BYTE),
        SHORT(XMLSchema.SHORT),
        STRING(XMLSchema.STRING),
        /**
         * Built from namespace and local name, so the stored IRI is always a DrasatorIRI even
         * though XMLSchema supplies a different IRI implementation.
         */
        TIME(XMLSchema.TIME.getNamespace(), XMLSchema.TIME.getLocalName()),
        DATE(XMLSchema.DATE.getNamespace(), XMLSchema.DATE.getLocalName()),
        GYEARMONTH(XMLSchema.GYEARMONTH.getNamespace(), XMLSchema.GYEARMONTH.getLocalName()),
        GYEAR(XMLSchema.GYEAR.getNamespace(), XMLSchema.GYEAR.getLocalName()),
        GMONTHDAY(XMLSchema.GMONTHDAY.getNamespace(), XMLSchema.GMONTHDAY.getLocalName()),
        GDAY(XMLSchema.GDAY.getNamespace(), XMLSchema.GDAY.getLocalName()),
        GMONTH(XMLSchema.GMONTH.getNamespace(), XMLSchema.GMONTH.getLocalName()),
        BASE64BINARY(XMLSchema.BASE64BINARY.getNamespace(), XMLSchema.BASE64BINARY.getLocalName()),
        HEXBINARY(XMLSchema.HEXBINARY.getNamespace(), XMLSchema.HEXBINARY.getLocalName()),
        DECIMAL(XMLSchema.DECIMAL.getNamespace(), XMLSchema.DECIMAL.getLocalName()),
        ANYURI(XMLSchema.ANYURI.getNamespace(), XMLSchema.ANYURI.getLocalName()),
        QNAME(XMLSchema.QNAME.getNamespace(), XMLSchema.QNAME.getLocalName()),
        NOTATION(XMLSchema.NOTATION.getNamespace(), XMLSchema.NOTATION.getLocalName()),
        // derivative datatypes
        NORMALIZEDSTRING(XMLSchema.NORMALIZEDSTRING.getNamespace(), XMLSchema.NORMALIZEDSTRING.getLocalName()),
        TOKEN(XMLSchema.TOKEN.getNamespace(), XMLSchema.TOKEN.getLocalName()),
        LANGUAGE(XMLSchema.LANGUAGE.getNamespace(), XMLSchema.LANGUAGE.getLocalName()),
        NMTOKEN(XMLSchema.NMTOKEN.getNamespace(), XMLSchema.NMTOKEN.getLocalName()),
        NMTOKENS(XMLSchema.NMTOKENS.getNamespace(), XMLSchema.NMTOKENS.getLocalName()),
        NAME(XMLSchema.NAME.getNamespace(), XMLSchema.NAME.getLocalName()),
        NCNAME(XMLSchema.NCNAME.getNamespace(), XMLSchema.NCNAME.getLocalName()),
        ID(XMLSchema.ID.getNamespace(), XMLSchema.ID.getLocalName()),
        IDREF(XMLSchema.IDREF.getNamespace(), XMLSchema.IDREF.getLocalName()),
        IDREFS(XMLSchema.IDREFS.getNamespace(), XMLSchema.IDREFS.getLocalName()),
        ENTITY(XMLSchema.ENTITY.getNamespace(), XMLSchema.ENTITY.getLocalName()),
        ENTITIES(XMLSchema.ENTITIES.getNamespace(), XMLSchema.ENTITIES.getLocalName()),
        NON_POSITIVE_INTEGER(XMLSchema.NON_POSITIVE_INTEGER.getNamespace(), XMLSchema.NON_POSITIVE_INTEGER.getLocalName()),
        NEGATIVE_INTEGER(XMLSchema.NEGATIVE_INTEGER.getNamespace(), XMLSchema.NEGATIVE_INTEGER.getLocalName()),
        NON_NEGATIVE_INTEGER(XMLSchema.NON_NEGATIVE_INTEGER.getNamespace(), XMLSchema.NON_NEGATIVE_INTEGER.getLocalName()),
        POSITIVE_INTEGER(XMLSchema.POSITIVE_INTEGER.getNamespace(), XMLSchema.POSITIVE_INTEGER.getLocalName()),
        UNSIGNED_LONG(XMLSchema.UNSIGNED_LONG.getNamespace(), XMLSchema.UNSIGNED_LONG.getLocalName()),
        UNSIGNED_INT(XMLSchema.UNSIGNED_INT.getNamespace(), XMLSchema.UNSIGNED_INT.getLocalName()),
        UNSIGNED_SHORT(XMLSchema.UNSIGNED_SHORT.getNamespace(), XMLSchema.UNSIGNED_SHORT.getLocalName()),
        UNSIGNED_BYTE(XMLSchema.UNSIGNED_BYTE.getNamespace(), XMLSchema.UNSIGNED_BYTE.getLocalName()),

        DATETIME(XMLSchema.DATETIME),
        /**
         * The xsd:dateTime IRI text with "Stamp" appended, so the IRI ends in #dateTimeStamp.
         */
        DATETIMESTAMP(XMLSchema.DATETIME.toString() + "Stamp"),

        DURATION(XMLSchema.DURATION),
        DURATION_DAYTIME(XMLSchema.DAYTIMEDURATION),
        /**
         * Given as a full IRI string because XMLSchema offers no constant for it here.
         */
        DURATION_YEARMONTH("http://www.w3.org/2001/XMLSchema#yearMonthDuration"),

        /**
         * A language tagged string.
         */
        LANG_STRING(RDF.LANG_STRING);

        /**
         * Set once by whichever constructor the constant uses; iri() and the lookup map both read
         * it.
         */
        private final IRI mIRI;

        /**
         * Takes the full IRI text as it is, with nothing added.
         */
        Datatype(String theIRIString) {
            mIRI = new DrasatorIRI(theIRIString);
        }

        /**
         * The given IRI is copied by its string form, so every datatype IRI held here is a
         * DrasatorIRI.
         */
        Datatype(IRI theIRI) {
            mIRI = new DrasatorIRI(theIRI.toString());
        }

        /**
         * Used for the datatypes whose XMLSchema constant is split into namespace and local name.
         */
        Datatype(String theNS, String theLocalName) {
            mIRI = new DrasatorIRI(theNS, theLocalName);
        }

        /**
         * Returns the same instance every time, so the XSD constants and map keys share objects
         * with the enum.
         */
        public IRI iri() {
            return mIRI;
        }

        /**
         * Maps datatype IRIs back to constants for of(); it is filled once, in the static block
         * below.
         */
        private static final ImmutableSortedMap<IRI, Datatype> ALL;
        static {
            // Keys are compared by their string form, so lookups match any IRI implementation with
            // the same text, not only DrasatorIRI instances.
            ImmutableSortedMap.Builder<IRI, Datatype> aBuilder = ImmutableSortedMap.orderedBy((i, j) -> i.toString().compareTo(j.toString()));

            // values() is complete here because enum constants are initialized before any later
            // static block runs. Each constant contributes exactly one key.
            Stream.of(values()).forEach(v -> aBuilder.put(v.iri(), v));

            // Guava's build() throws on duplicate keys, so every constant's IRI text must be
            // unique.
            ALL = aBuilder.build();
        }

        /**
         * Returns null for an IRI whose text matches no constant. Every caller in this factory
         * checks or passes on that null, so a new caller must handle it too.
         */
        public static Datatype of(IRI theDatatype) {
            return ALL.get(theDatatype);
        }
    }

    /**
     * The IRIs of the XML Schema datatypes (and rdf:langString), one constant per {@link Datatype},
     * under the same name.
     */
    public static class XSD {
        /**
         * Aliases of the enum IRIs: XSD.INT and Datatype.INT.iri() are the same object.
         */
        public static final IRI BOOLEAN = Datatype.BOOLEAN.iri();
        public static final IRI INT = Datatype.INT.iri();
        public static final IRI INTEGER = Datatype.INTEGER.iri();
        public static final IRI LONG = Datatype.LONG.iri();
        public static final IRI FLOAT = Datatype.FLOAT.iri();
        public static final IRI DOUBLE = Datatype.DOUBLE.iri();
        public static final IRI BYTE = Datatype.BYTE.iri();
        public static final IRI SHORT = Datatype.SHORT.iri();
        public static final IRI STRING = Datatype.STRING.iri();
        public static final IRI TIME = Datatype.TIME.iri();
        public static final IRI DATE = Datatype.DATE.iri();
        public static final IRI GYEARMONTH = Datatype.GYEARMONTH.iri();
        public static final IRI GYEAR = Datatype.GYEAR.iri();
        public static final IRI GMONTHDAY = Datatype.GMONTHDAY.iri();
        public static final IRI GDAY = Datatype.GDAY.iri();
        public static final IRI GMONTH = Datatype.GMONTH.iri();
        public static final IRI BASE64BINARY = Datatype.BASE64BINARY.iri();
        public static final IRI HEXBINARY = Datatype.HEXBINARY.iri();
        public static final IRI DECIMAL = Datatype.DECIMAL.iri();
        public static final IRI ANYURI = Datatype.ANYURI.iri();
        public static final IRI QNAME = Datatype.QNAME.iri();
        public static final IRI NOTATION = Datatype.NOTATION.iri();
        public static final IRI NORMALIZEDSTRING = Datatype.NORMALIZEDSTRING.iri();
        public static final IRI TOKEN = Datatype.TOKEN.iri();
        public static final IRI LANGUAGE = Datatype.LANGUAGE.iri();
        public static final IRI NMTOKEN = Datatype.NMTOKEN.iri();
        public static final IRI NMTOKENS = Datatype.NMTOKENS.iri();
        public static final IRI NAME = Datatype.NAME.iri();
        public static final IRI NCNAME = Datatype.NCNAME.iri();
        public static final IRI ID = Datatype.ID.iri();
        public static final IRI IDREF = Datatype.IDREF.iri();
        public static final IRI IDREFS = Datatype.IDREFS.iri();
        public static final IRI ENTITY = Datatype.ENTITY.iri();
        public static final IRI ENTITIES = Datatype.ENTITIES.iri();
        public static final IRI NON_POSITIVE_INTEGER = Datatype.NON_POSITIVE_INTEGER.iri();
        public static final IRI NEGATIVE_INTEGER = Datatype.NEGATIVE_INTEGER.iri();
        public static final IRI NON_NEGATIVE_INTEGER = Datatype.NON_NEGATIVE_INTEGER.iri();
        public static final IRI POSITIVE_INTEGER = Datatype.POSITIVE_INTEGER.iri();
        public static final IRI UNSIGNED_LONG = Datatype.UNSIGNED_LONG.iri();
        public static final IRI UNSIGNED_INT = Datatype.UNSIGNED_INT.iri();
        public static final IRI UNSIGNED_SHORT = Datatype.UNSIGNED_SHORT.iri();
        public static final IRI UNSIGNED_BYTE = Datatype.UNSIGNED_BYTE.iri();
        public static final IRI DATETIME = Datatype.DATETIME.iri();
        public static final IRI DATETIMESTAMP = Datatype.DATETIMESTAMP.iri();
        public static final IRI DURATION = Datatype.DURATION.iri();
        public static final IRI DURATION_DAYTIME = Datatype.DURATION_DAYTIME.iri();
        public static final IRI DURATION_YEARMONTH = Datatype.DURATION_YEARMONTH.iri();
        public static final IRI LANG_STRING = Datatype.LANG_STRING.iri();
    }

    /**
     * List of common RDF vocabulary terms.
     */
    public static class RDF {

        /**
         * rdf: vocabulary terms built from namespace and local name, like the enum's datatype
         * IRIs.
         */
        public static final IRI TYPE = new DrasatorIRI("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "type");

        public static final IRI LANG_STRING = new DrasatorIRI("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "langString");

        public static final IRI FIRST = new DrasatorIRI("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "first");

        public static final IRI REST = new DrasatorIRI("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rest");

        public static final IRI NIL = new DrasatorIRI("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "nil");
    }

    /**
     * List of common RDFS vocabulary terms.
     */
    public static class RDFS {
        public static final IRI TYPE = new DrasatorIRI("http://www.w3.org/2000/01/rdf-schema#", "Class");
        public static final IRI LABEL = new DrasatorIRI("http://www.w3.org/2000/01/rdf-schema#", "label");
        public static final IRI COMMENT = new DrasatorIRI("http://www.w3.org/2000/01/rdf-schema#", "comment");
    }

    /**
     * Retrieves a shared ValueFactory instance
     * @return the shared ValueFactory
     */
    public static DrasatorValueFactory instance() {
        // Always returns the one holder instance; the factory has no public constructor.
        return DrasatorValueFactoryInstanceHolder.INSTANCE;
    }

    /**
     * Starts at 1. getAndIncrement is atomic, so concurrent createBNode() calls never receive the
     * same number.
     */
    private final AtomicLong nextBNodeID = new AtomicLong(1);

    /**
     * Fixed for the life of the instance and random per instance, so generated ids look like
     * bnode_ followed by the UUID with underscores for dashes, a trailing underscore, then the
     * counter.
     */
    private final String bnodePrefix = BNODE_PREFIX + BNODE_SEP +
                                       UUID.randomUUID().toString().replace('-', BNODE_SEP) +
                                       BNODE_SEP;

    /**
     * Null when DatatypeFactory.newInstance() failed; getDatatypeFactory() enforces that check.
     */
    private final DatatypeFactory mDatatypeFactory;

    /**
     * A JAXP configuration failure is logged rather than thrown, so the singleton still builds.
     * Only calls that need the DatatypeFactory fail later.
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
    public IRI createIRI(String iri) {
        // Wraps the string as given.
        return new DrasatorIRI(iri);
    }

    @Override
    public IRI createIRI(String namespace, String localName) {
        // Concatenates with no separator added, so the namespace must already end in its
        // delimiter: "ex:" and "a" give "ex:a".
        return new DrasatorIRI(namespace+localName);
    }

    /**
     * Same result as createIRI; the returned DrasatorIRI is returned here as the older URI type.
     */
    public URI createURI(String theURI) {
        return new DrasatorIRI(theURI);
    }

    /**
     * Same plain concatenation as createIRI(namespace, localName).
     */
    public URI createURI(String theNS, String theLocalName) {
        return new DrasatorIRI(theNS + theLocalName);
    }

    public BNode createBNode() {
        // The first call gives the prefix followed by 1, the next the prefix followed by 2, and so
        // on.
        return createBNode(bnodePrefix + nextBNodeID.getAndIncrement());
    }

    @Override
    public BNode createBNode(String theId) {
        // The id is used as given; uniqueness is up to the caller.
        return new DrasatorBNode(theId);
    }

    @Override
    public Literal createLiteral(String theLabel) {
        // Label is not parsed; the literal reports the STRING datatype.
        return new DrasatorStringLiteral(theLabel);
    }

    @Override
    public Literal createLiteral(String theLabel, String theLang) {
        // A null language yields the same plain string literal as createLiteral(label), not a
        // language-tagged one.
        return theLang != null ? new DrasatorLanguageLiteral(theLabel, theLang) : new DrasatorStringLiteral(theLabel);
    }

    @Override
    public Literal createLiteral(String theLabel, IRI theDatatype) {
        // Known datatypes get a GeneralDrasatorBuiltInLiteral, and the label is not checked at
        // this point. For example, an xsd:int IRI with label "abc" still returns a literal tagged
        // INT. Only IRIs outside the Datatype table take the DrasatorIRITypedLiteral branch.
        Datatype aDatatype = Datatype.of(theDatatype);

        if (aDatatype == null) {
            // slow path
            return new DrasatorIRITypedLiteral(theLabel, theDatatype);
        }
        else {
            // we're cool with returning an instance generally
            return new GeneralDrasatorBuiltInLiteral(theLabel, aDatatype);
        }
    }

    /**
     * Same lookup as createLiteral(label, IRI), but known datatypes are routed through the switch
     * below and get a typed class when their label parses.
     */
    Literal createEagerlyParsedLiteral(String theLabel, IRI theDatatype) {

        Datatype aDatatype = Datatype.of(theDatatype);

        if (aDatatype == null) {
            // slow path
            return new DrasatorIRITypedLiteral(theLabel, theDatatype);
        }
        else {
            // Unlike createLiteral(label, IRI), the label is parsed now and the typed class is
            // chosen here.
            return createLiteral(theLabel, aDatatype);
        }
    }

    /**
     * No lookup and no parsing: the caller's Datatype and label are stored as they are.
     */
    public Literal createLazyParsedLiteral(String theLabel, Datatype theDatatype) {
        return new GeneralDrasatorBuiltInLiteral(theLabel, theDatatype);
    }

    /**
     * Eager parse of a label for a known datatype. A malformed label never escapes as an
     * exception: any IllegalArgumentException from a typed constructor falls through to a lazily
     * parsed GeneralDrasatorBuiltInLiteral. Datatypes without a case below, such as TOKEN,
     * UNSIGNED_LONG or LANG_STRING, also end up there.
     */
    public Literal createLiteral(String theLabel, Datatype theDatatype) {
        // Only IllegalArgumentException is caught. A null theDatatype makes the enum switch throw
        // NullPointerException, which escapes.
        try {
            switch (theDatatype) {
                // eagerly parse because the common case is the literal is valid
                // and it requires very little work to parse
                case STRING:
                    return new DrasatorStringLiteral(theLabel);
                case BOOLEAN:
                    // Built through a static factory rather than a constructor, unlike the other
                    // cases.
                    return DrasatorBooleanLiteral.create(theLabel);
                case INT:
                    return new DrasatorIntLiteral(theLabel);
                case INTEGER:
                    try {
                          // The normal form is to instantiate a DrasatorLongIntegerLiteral.
                          // When the literal is malformed or the integer is too big,
                          // a IllegalArgumentException will be thrown and caught
                          // to generate a DrasatorBigIntegerLiteral that will use
                          // a general string validation.
                        return new DrasatorLongIntegerLiteral(theLabel);
                    }
                    catch (IllegalArgumentException e) {
                        // If this constructor throws IllegalArgumentException as well, the outer
                        // catch turns the label into a GeneralDrasatorBuiltInLiteral.
                        return new DrasatorBigIntegerLiteral(theLabel);
                    }
                case LONG:
                    return new DrasatorLongLiteral(theLabel);
                case BYTE:
                    return new DrasatorByteLiteral(theLabel);
                case SHORT:
                    return new DrasatorShortLiteral(theLabel);
                case FLOAT:
                    return new DrasatorFloatLiteral(theLabel);
                case DOUBLE:
                    return new DrasatorDoubleLiteral(theLabel);
                    // calendar-based types
                case TIME:
                    // Each calendar case hands the raw label to its own class; a label that class
                    // rejects with IllegalArgumentException falls to the general wrapper.
                    return new DrasatorTimeLiteral(theLabel);
                case DATE:
                    return new DrasatorDateLiteral(theLabel);
                case DATETIME:
                    return new DrasatorDateTimeLiteral(theLabel);
                case GYEARMONTH:
                    return new DrasatorGYearMonthLiteral(theLabel);
                case GYEAR:
                    return new DrasatorGYearLiteral(theLabel);
                case GMONTHDAY:
                    return new DrasatorGMonthDayLiteral(theLabel);
                case GDAY:
                    return new DrasatorGDayLiteral(theLabel);
                case GMONTH:
                    return new DrasatorGMonthLiteral(theLabel);
                case DECIMAL:
                    // The label goes straight to the BigDecimal-backed class, with no long-based
                    // fast path like the one for INTEGER.
                    return new DrasatorBigDecimalLiteral(theLabel);
                    // restricted integer types share one int-backed literal class
                case NON_POSITIVE_INTEGER:
                case NEGATIVE_INTEGER:
                case NON_NEGATIVE_INTEGER:
                case POSITIVE_INTEGER:
                case UNSIGNED_INT:
                case UNSIGNED_SHORT:
                case UNSIGNED_BYTE:
                    // The datatype is passed along so the literal still reports the specific
                    // restricted type, for example NEGATIVE_INTEGER, not plain INT or INTEGER.
                    return new GeneralDrasatorIntIntegerLiteral(theLabel, theDatatype);
                case DURATION:
                case DURATION_DAYTIME:
                case DURATION_YEARMONTH:
                    // The three duration kinds share one class and are told apart only by the
                    // datatype passed in.
                    return new DrasatorDurationLiteral(theLabel, theDatatype);
                // Types with no case leave the switch here, and the label is wrapped without
                // parsing.
                default:
                    break;
            }
        }
        catch (IllegalArgumentException e) {
            // drop through
        }

        // otherwise, we always return something
        return new GeneralDrasatorBuiltInLiteral(theLabel, theDatatype);
    }

    public Literal createLiteral(boolean theBoolean) {
        // Uses the same static factory as the BOOLEAN label case.
        return DrasatorBooleanLiteral.create(theBoolean);
    }

    public Literal createLiteral(byte theByte) {
        return new DrasatorByteLiteral(theByte);
    }

    public Literal createLiteral(short theShort) {
        return new DrasatorShortLiteral(theShort);
    }

    public Literal createLiteral(int theInt) {
        return new DrasatorIntLiteral(theInt);
    }

    /**
     * Only INTEGER and LONG have dedicated classes. Any other datatype gets
     * GeneralDrasatorLongLiteral tagged with it, and no range check against that type is made
     * here. A null datatype throws NullPointerException from the switch.
     */
    public Literal createLiteral(long theValue, Datatype theDatatype) {
        switch (theDatatype) {
            case INTEGER:
                return new DrasatorLongIntegerLiteral(theValue);
            case LONG:
                return new DrasatorLongLiteral(theValue);
            default:
                return new GeneralDrasatorLongLiteral(theValue, theDatatype);
        }
    }

    /**
     * An int tagged LONG still gets DrasatorLongLiteral, so createLiteral(5, LONG) matches
     * createLiteral(5L). Types other than INT, INTEGER and LONG share
     * GeneralDrasatorIntIntegerLiteral.
     */
    public Literal createLiteral(int theValue, Datatype theDatatype) {
        switch(theDatatype) {
            case INT: return new DrasatorIntLiteral(theValue);
            case INTEGER: return new DrasatorIntIntegerLiteral(theValue);
            case LONG: return new DrasatorLongLiteral(theValue);
            default: return new GeneralDrasatorIntIntegerLiteral(theValue, theDatatype);
        }
    }

    /**
     * Plain long values are typed xsd:long. createLiteral(long, INTEGER) is needed to get
     * xsd:integer.
     */
    public Literal createLiteral(long theLong) {
        return new DrasatorLongLiteral(theLong);
    }

    public Literal createLiteral(float theFloat) {
        return new DrasatorFloatLiteral(theFloat);
    }

    public Literal createLiteral(double theDouble) {
        return new DrasatorDoubleLiteral(theDouble);
    }

    /**
     * Always xsd:decimal, whatever the scale of the value.
     */
    public Literal createLiteral(BigDecimal theDecimal) {
        return new DrasatorBigDecimalLiteral(theDecimal);
    }

    /**
     * Always the BigInteger-backed xsd:integer class, even when the value would fit in a long.
     */
    public Literal createLiteral(BigInteger theInteger) {
        return new DrasatorBigIntegerLiteral(theInteger);
    }

    public Literal createLiteral(XMLGregorianCalendar theCalendar) {
        // JAXP derives this from which calendar fields are set, and throws IllegalStateException
        // when the set fields match none of the eight calendar types.
        QName qname = theCalendar.getXMLSchemaType();
        // Each branch compares with a different JAXP constant, so at most one can match and their
        // order has no effect.
        if (DatatypeConstants.DATETIME.equals((qname))) {
            return new DrasatorDateTimeLiteral(theCalendar);
        }
        else if (DatatypeConstants.DATE.equals(qname)) {
            return new DrasatorDateLiteral(theCalendar);
        }
        else if (DatatypeConstants.TIME.equals(qname)) {
            return new DrasatorTimeLiteral(theCalendar);
        }
        else if (DatatypeConstants.GYEARMONTH.equals(qname)) {
            return new DrasatorGYearMonthLiteral(theCalendar);
        }
        else if (DatatypeConstants.GMONTHDAY.equals(qname)) {
            return new DrasatorGMonthDayLiteral(theCalendar);
        }
        else if (DatatypeConstants.GYEAR.equals(qname)) {
            return new DrasatorGYearLiteral(theCalendar);
        }
        else if (DatatypeConstants.GMONTH.equals(qname)) {
            return new DrasatorGMonthLiteral(theCalendar);
        }
        else if (DatatypeConstants.GDAY.equals(qname)) {
            return new DrasatorGDayLiteral(theCalendar);
        }
        else {
            throw new IllegalArgumentException("QName cannot be mapped to an XML Schema URI: " +
                                               qname.toString());
        }
    }

    /**
     * Unknown datatype IRIs throw. A known but non-calendar datatype, such as DURATION, is
     * accepted and wrapped as DrasatorOtherCalendarLiteral.
     */
    public Literal createLiteral(XMLGregorianCalendar theCalendar, IRI theDatatype) {
        // The datatype comes from the IRI, not from the calendar's own fields, and no check
        // between the two is made in this method.
        Datatype aDatatype = Datatype.of(theDatatype);

        if (aDatatype == null) {
            throw new IllegalArgumentException("Illegal date datatype: " + theDatatype);
        }

        // The eight calendar types get their own classes; any other known type shares
        // DrasatorOtherCalendarLiteral, tagged with the type.
        switch (aDatatype) {
            case TIME:
                return new DrasatorTimeLiteral(theCalendar);
            case DATE:
                return new DrasatorDateLiteral(theCalendar);
            case DATETIME:
                return new DrasatorDateTimeLiteral(theCalendar);
            case GYEARMONTH:
                return new DrasatorGYearMonthLiteral(theCalendar);
            case GYEAR:
                return new DrasatorGYearLiteral(theCalendar);
            case GMONTHDAY:
                return new DrasatorGMonthDayLiteral(theCalendar);
            case GDAY:
                return new DrasatorGDayLiteral(theCalendar);
            case GMONTH:
                return new DrasatorGMonthLiteral(theCalendar);
            default:
                return new DrasatorOtherCalendarLiteral(theCalendar, aDatatype);
        }
    }

    public Literal createLiteral(Date theDate) {
        // The Date is read in the JVM's default time zone, because the GregorianCalendar is
        // created with defaults before setTime.
        final GregorianCalendar aCal = new GregorianCalendar();
        aCal.setTime(theDate);

        // A calendar converted from a GregorianCalendar has every date and time field set, so its
        // schema type is dateTime and the result is a DrasatorDateTimeLiteral. Throws
        // RuntimeException when no DatatypeFactory exists.
        return createLiteral(getDatatypeFactory().newXMLGregorianCalendar(aCal));
    }

    /**
     * Stricter than the IRI overload: any non-calendar Datatype throws here instead of being
     * wrapped. A null datatype throws NullPointerException from the switch.
     */
    public Literal createLiteral(XMLGregorianCalendar theCal, Datatype theDatatype) {
        switch (theDatatype)
            {
                case TIME: return new DrasatorTimeLiteral(theCal);
                case DATE: return new DrasatorDateLiteral(theCal);
                case DATETIME: return new DrasatorDateTimeLiteral(theCal);
                case GYEARMONTH: return new DrasatorGYearMonthLiteral(theCal);
                case GYEAR: return new DrasatorGYearLiteral(theCal);
                case GMONTHDAY: return new DrasatorGMonthDayLiteral(theCal);
                case GDAY: return new DrasatorGDayLiteral(theCal);
                case GMONTH: return new DrasatorGMonthLiteral(theCal);
                default: throw new IllegalArgumentException("Invalid calendar datatype: " + theDatatype.iri());
            }
    }

    public Literal createLiteral(GregorianCalendar aCal) {
        // The schema type is derived from the converted calendar, as in createLiteral(Date).
        // Throws RuntimeException when no DatatypeFactory exists.
        return createLiteral(getDatatypeFactory().newXMLGregorianCalendar(aCal));
    }

    public DatatypeFactory getDatatypeFactory() {
        // Null only when the constructor's newInstance() failed. The check runs on every call, so
        // every conversion that needs the factory fails, not just the first.
        if (mDatatypeFactory == null) {
            throw new RuntimeException("No instance available for javax.xml.datatype.DatatypeFactory");
        }
        return mDatatypeFactory;
    }

    public Literal createLiteral(Duration aDuration) {
        // Always tagged with the general DURATION type, even if the value would fit the day-time
        // or year-month kind.
        return new DrasatorDurationLiteral(aDuration, Datatype.DURATION);
    }

    public Literal createLiteral(Duration theDuration, IRI theDurationType) {
        // An IRI outside the Datatype table gives null here, and that null is passed on to the
        // constructor unchanged.
        return new DrasatorDurationLiteral(theDuration, Datatype.of(theDurationType));
    }

    /**
     * Helper method to resolve the correct literal value.
     *
     * @param theNumber the number to convert
     * @return a literal for the number's type
     */
    public Literal createLiteral(Number theNumber) {
        // Each boxed type is unboxed and sent to the matching primitive or big-number overload.
        // For example, Integer 7 goes to createLiteral(int) and becomes a DrasatorIntLiteral.
        // Other Number types, and null, match no branch and reach the IllegalArgumentException at
        // the end.
        if (theNumber instanceof Integer) {
            return createLiteral(theNumber.intValue());
        }
        else if (theNumber instanceof BigInteger) {
            return createLiteral((BigInteger) theNumber);
        }
        else if (theNumber instanceof Float) {
            return createLiteral(theNumber.floatValue());
        }
        else if (theNumber instanceof Double) {
            return createLiteral(theNumber.doubleValue());
        }
        else if (theNumber instanceof Byte) {
            // byteValue() is a byte, so overload resolution picks createLiteral(byte) and the
            // result is xsd:byte, not xsd:int.
            return createLiteral(theNumber.byteValue());
        }
        else if (theNumber instanceof Short) {
            return createLiteral(theNumber.shortValue());
        }
        else if (theNumber instanceof BigDecimal) {
            return createLiteral((BigDecimal) theNumber);
        }
        else if (theNumber instanceof Long) {
            // longValue() picks the single-argument createLiteral(long), so a Long always becomes
            // xsd:long.
            return createLiteral(theNumber.longValue());
        }
        else {
            throw new IllegalArgumentException("Unsupported number type.");
        }
    }

    public Statement createStatement(Resource theSubj, IRI thePred, Value theObj) {
        // Statements are built by the library's SimpleValueFactory; this factory creates only the
        // terms.
        return SimpleValueFactory.getInstance().createStatement(theSubj, thePred, theObj);
    }

    public Statement createStatement(Resource theSubj, IRI thePred, Value theObject, Resource theContext) {
        // A null context gives a statement without a context, through the three-argument call.
        if (theContext == null) {
            return SimpleValueFactory.getInstance().createStatement(theSubj, thePred, theObject);
        }

        return SimpleValueFactory.getInstance().createStatement(theSubj, thePred, theObject, theContext);
    }

    public Namespaces createNamespaces(Namespace theNamespace, Namespace... theOthers) {
        // The first namespace is placed before the others. Null or empty varargs give a set with
        // the single namespace.
        if (theOthers != null && theOthers.length != 0) {
            return new ImmutableNamespaces(ObjectArrays.concat(theNamespace, theOthers));
        }
        else {
            return new ImmutableNamespaces(theNamespace);
        }
    }

    public Namespaces concatNamespaces(Iterable<Namespaces> theNamespaces) {
        // Iterables.concat walks each given set in turn as one sequence; this method does not
        // remove duplicates across sets.
        return new ImmutableNamespaces(Iterables.concat(theNamespaces));
    }

    public Namespaces createNamespaces(Iterable<Namespace> theNamespaces) {
        // The given namespaces are passed as they are to ImmutableNamespaces.
        return new ImmutableNamespaces(theNamespaces);
    }

    public Namespace createNamespace(String thePrefix, String theNamespace) {
        // Creates one prefix-to-namespace binding; the arguments are passed on unchanged.
        return new DrasatorNamespace(thePrefix, theNamespace);
    }

    public Namespaces createNamespaces(Map<String, String> theMap) {
        // Each map entry becomes one DrasatorNamespace, in the map's own iteration order, so a
        // HashMap gives no fixed order.
        return new ImmutableNamespaces(theMap.entrySet().stream()
                                          .map(theEntry ->
                                                       createNamespace(theEntry.getKey(), theEntry.getValue()))
                                          .collect(Collectors.toList()));
    }
}
