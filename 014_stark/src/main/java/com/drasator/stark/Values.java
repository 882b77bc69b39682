package com.drasator.stark;

import com.drasator.stark.impl.BNodeImpl;
import com.drasator.stark.impl.BigDecimalLiteral;
import com.drasator.stark.impl.BigIntegerLiteral;
import com.drasator.stark.impl.BooleanLiteral;
import com.drasator.stark.impl.ByteLiteral;
import com.drasator.stark.impl.CalendarLiteral;
import com.drasator.stark.impl.DoubleLiteral;
import com.drasator.stark.impl.DurationLiteral;
import com.drasator.stark.impl.FloatLiteral;
import com.drasator.stark.impl.GenericIntegerLiteral;
import com.drasator.stark.impl.IRIImpl;
import com.drasator.stark.impl.IntLiteral;
import com.drasator.stark.impl.IntegerLiteral;
import com.drasator.stark.impl.LanguageLiteral;
import com.drasator.stark.impl.LongIntegerLiteral;
import com.drasator.stark.impl.LongLiteral;
import com.drasator.stark.impl.NamespaceImpl;
import com.drasator.stark.impl.ShortLiteral;
import com.drasator.stark.impl.StatementImpl;
import com.drasator.stark.impl.StringLiteral;
import com.drasator.stark.impl.TypedLiteral;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * Factories for values, statements and namespaces, and the special graph IRIs.
 */
public final class Values {

    public static final DatatypeFactory DATATYPE_FACTORY;

    static {
        try {
            DATATYPE_FACTORY = DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The context of statements in the default graph.
     */
    public static final IRI DEFAULT_GRAPH = new IRIImpl("tag:drasator:api:context:default");

    /**
     * Stands for all graphs: the default graph, the named graphs and the virtual graphs.
     */
    public static final IRI ALL_GRAPHS = new IRIImpl("tag:drasator:api:context:all");

    /**
     * Stands for the default graph and all named graphs of the database.
     */
    public static final IRI LOCAL_GRAPHS = new IRIImpl("tag:drasator:api:context:local");

    /**
     * Stands for all named graphs of the database.
     */
    public static final IRI NAMED_GRAPHS = new IRIImpl("tag:drasator:api:context:named");

    /**
     * Stands for all virtual graphs.
     */
    public static final IRI VIRTUAL_GRAPHS = new IRIImpl("tag:drasator:api:context:virtual");

    /**
     * Virtual graph IRIs start with this prefix.
     */
    public static final String VIRTUAL_GRAPH_PREFIX = "virtual://";

    public static final Literal TRUE = BooleanLiteral.TRUE;

    public static final Literal FALSE = BooleanLiteral.FALSE;

    /**
     * Turns a string into an IRI.
     */
    public static final Function<String, IRI> TO_URI = Values::iri;

    private static final Pattern LANG_TAG = Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");

    private Values() {
        throw new AssertionError();
    }

    @Nonnull
    public static IRI iri(@Nonnull final String theIRI) {
        return new IRIImpl(theIRI);
    }

    /**
     * An IRI from a namespace and a local name; its {@link IRI#namespace()} is the namespace given.
     */
    @Nonnull
    public static IRI iri(@Nonnull final String theNamespace, @Nonnull final String theLocalName) {
        return new IRIImpl(theNamespace, theLocalName);
    }

    /**
     * A blank node with a new, random id.
     */
    @Nonnull
    public static BNode bnode() {
        return new BNodeImpl("bnode_" + UUID.randomUUID().toString().replace("-", ""));
    }

    @Nonnull
    public static BNode bnode(@Nonnull final String theId) {
        return new BNodeImpl(theId);
    }

    /**
     * A resource from its string form: a blank node for "_:id", else an IRI.
     */
    @Nonnull
    public static Resource resource(@Nonnull final String theValue) {
        return theValue.startsWith("_:") ? bnode(theValue.substring(2)) : iri(theValue);
    }

    @Nonnull
    public static Literal literal(@Nonnull final String theLabel) {
        return new StringLiteral(theLabel);
    }

    /**
     * A literal with a language tag; a null tag gives an xsd:string literal.
     */
    @Nonnull
    public static Literal literal(@Nonnull final String theLabel, final String theLang) {
        return theLang == null ? new StringLiteral(theLabel) : new LanguageLiteral(theLabel, theLang);
    }

    /**
     * A literal with a datatype IRI; a null datatype gives an xsd:string literal.
     */
    @Nonnull
    public static Literal literal(@Nonnull final String theLabel, final IRI theDatatype) {
        if (theDatatype == null) {
            return new StringLiteral(theLabel);
        }
        return literal(theLabel, Datatype.of(theDatatype), theDatatype);
    }

    @Nonnull
    public static Literal literal(@Nonnull final String theLabel, @Nonnull final Datatype theDatatype) {
        if (theDatatype == Datatype.UDF) {
            throw new IllegalArgumentException("A user-defined datatype needs its IRI");
        }
        return literal(theLabel, theDatatype, theDatatype.iri());
    }

    private static Literal literal(final String theLabel, final Datatype theDatatype, final IRI theIRI) {
        if (theDatatype == Datatype.STRING) {
            return new StringLiteral(theLabel);
        }
        return new TypedLiteral(theLabel, theDatatype == Datatype.UDF ? theIRI : theDatatype.iri(), theDatatype);
    }

    @Nonnull
    public static Literal literal(final boolean theValue) {
        return BooleanLiteral.of(theValue);
    }

    @Nonnull
    public static Literal literal(final byte theValue) {
        return new ByteLiteral(theValue);
    }

    @Nonnull
    public static Literal literal(final short theValue) {
        return new ShortLiteral(theValue);
    }

    /**
     * An xsd:int literal.
     */
    @Nonnull
    public static Literal literal(final int theValue) {
        return new IntLiteral(theValue);
    }

    /**
     * An integer literal of the given datatype, e.g. xsd:integer.
     */
    @Nonnull
    public static Literal literal(final int theValue, @Nonnull final Datatype theDatatype) {
        switch (theDatatype) {
            case INT:
                return new IntLiteral(theValue);
            case INTEGER:
                return new IntegerLiteral(theValue);
            case LONG:
                return new LongLiteral(theValue);
            case DOUBLE:
                return new DoubleLiteral(theValue);
            case FLOAT:
                return new FloatLiteral(theValue);
            default:
                if (XMLDatatypes.isIntegerDatatype(theDatatype) || theDatatype == Datatype.DECIMAL) {
                    return new GenericIntegerLiteral(theValue, theDatatype);
                }
                return literal(Integer.toString(theValue), theDatatype);
        }
    }

    /**
     * An xsd:long literal.
     */
    @Nonnull
    public static Literal literal(final long theValue) {
        return new LongLiteral(theValue);
    }

    @Nonnull
    public static Literal literal(final long theValue, @Nonnull final Datatype theDatatype) {
        switch (theDatatype) {
            case LONG:
                return new LongLiteral(theValue);
            case INTEGER:
                return new LongIntegerLiteral(theValue);
            case INT:
                if (theValue == (int) theValue) {
                    return new IntLiteral((int) theValue);
                }
                throw new IllegalArgumentException(theValue + " is not an xsd:int");
            default:
                return literal(Long.toString(theValue), theDatatype);
        }
    }

    /**
     * A numeric literal of the given datatype: xsd:double and xsd:float keep the value, other datatypes take its
     * decimal form as label.
     */
    @Nonnull
    public static Literal literal(final double theValue, @Nonnull final Datatype theDatatype) {
        switch (theDatatype) {
            case DOUBLE:
                return new DoubleLiteral(theValue);
            case FLOAT:
                return new FloatLiteral((float) theValue);
            case DECIMAL:
                return new BigDecimalLiteral(BigDecimal.valueOf(theValue));
            default:
                return literal(XMLDatatypes.isIntegerDatatype(theDatatype) ? BigDecimal.valueOf(theValue).toBigInteger().toString()
                                                                           : Double.toString(theValue), theDatatype);
        }
    }

    @Nonnull
    public static Literal literal(@Nonnull final BigInteger theValue, @Nonnull final Datatype theDatatype) {
        return theDatatype == Datatype.INTEGER ? new BigIntegerLiteral(theValue) : literal(theValue.toString(), theDatatype);
    }

    @Nonnull
    public static Literal literal(@Nonnull final BigDecimal theValue, @Nonnull final Datatype theDatatype) {
        return theDatatype == Datatype.DECIMAL ? new BigDecimalLiteral(theValue) : literal(theValue.toPlainString(), theDatatype);
    }

    @Nonnull
    public static Literal literal(final float theValue) {
        return new FloatLiteral(theValue);
    }

    @Nonnull
    public static Literal literal(final double theValue) {
        return new DoubleLiteral(theValue);
    }

    @Nonnull
    public static Literal literal(@Nonnull final BigDecimal theValue) {
        return new BigDecimalLiteral(theValue);
    }

    @Nonnull
    public static Literal literal(@Nonnull final BigInteger theValue) {
        return new BigIntegerLiteral(theValue);
    }

    /**
     * A date/time literal; its datatype follows the fields that are set (xsd:dateTime, xsd:date, ...).
     */
    @Nonnull
    public static Literal literal(@Nonnull final XMLGregorianCalendar theValue) {
        return new CalendarLiteral(theValue, calendarDatatype(theValue));
    }

    @Nonnull
    public static Literal literal(@Nonnull final XMLGregorianCalendar theValue, @Nonnull final Datatype theDatatype) {
        return new CalendarLiteral(theValue, theDatatype);
    }

    /**
     * An xsd:dateTime literal.
     */
    @Nonnull
    public static Literal literal(@Nonnull final GregorianCalendar theValue) {
        return literal(DATATYPE_FACTORY.newXMLGregorianCalendar(theValue));
    }

    /**
     * An xsd:dateTime literal.
     */
    @Nonnull
    public static Literal literal(@Nonnull final Date theValue) {
        final GregorianCalendar aCal = new GregorianCalendar();
        aCal.setTime(theValue);
        return literal(aCal);
    }

    /**
     * A duration literal: xsd:duration, or the narrower type the duration's fields allow when it is given.
     */
    @Nonnull
    public static Literal literal(@Nonnull final Duration theValue) {
        return new DurationLiteral(theValue);
    }

    @Nonnull
    public static Literal literal(@Nonnull final Duration theValue, @Nonnull final Datatype theDatatype) {
        return new DurationLiteral(theValue, theDatatype);
    }

    /**
     * The datatype a calendar's set fields give: xsd:dateTime, xsd:date, xsd:time, xsd:gYear, ...
     */
    @Nonnull
    public static Datatype calendarDatatype(@Nonnull final XMLGregorianCalendar theValue) {
        final QName aType = theValue.getXMLSchemaType();
        if (DatatypeConstants.DATETIME.equals(aType)) {
            return Datatype.DATETIME;
        }
        if (DatatypeConstants.DATE.equals(aType)) {
            return Datatype.DATE;
        }
        if (DatatypeConstants.TIME.equals(aType)) {
            return Datatype.TIME;
        }
        if (DatatypeConstants.GYEAR.equals(aType)) {
            return Datatype.GYEAR;
        }
        if (DatatypeConstants.GYEARMONTH.equals(aType)) {
            return Datatype.GYEARMONTH;
        }
        if (DatatypeConstants.GMONTH.equals(aType)) {
            return Datatype.GMONTH;
        }
        if (DatatypeConstants.GMONTHDAY.equals(aType)) {
            return Datatype.GMONTHDAY;
        }
        return Datatype.GDAY;
    }

    @Nonnull
    public static Statement statement(@Nonnull final Resource theSubject, @Nonnull final IRI thePredicate, @Nonnull final Value theObject) {
        return new StatementImpl(theSubject, thePredicate, theObject, DEFAULT_GRAPH);
    }

    /**
     * A statement in a graph; a null context is the default graph.
     */
    @Nonnull
    public static Statement statement(@Nonnull final Resource theSubject, @Nonnull final IRI thePredicate, @Nonnull final Value theObject,
                                      final Resource theContext) {
        return new StatementImpl(theSubject, thePredicate, theObject, theContext);
    }

    @Nonnull
    public static Namespace namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
        return new NamespaceImpl(thePrefix, theIRI);
    }

    /**
     * Whether the value is the default graph. Null is not.
     */
    public static boolean isDefaultGraph(final Value theValue) {
        return theValue == DEFAULT_GRAPH || DEFAULT_GRAPH.equals(theValue);
    }

    /**
     * Whether the value is a virtual graph IRI ("virtual://...") or {@link #VIRTUAL_GRAPHS}.
     */
    public static boolean isVirtual(final Value theValue) {
        return theValue instanceof IRI && (theValue.toString().startsWith(VIRTUAL_GRAPH_PREFIX) || VIRTUAL_GRAPHS.equals(theValue));
    }

    /**
     * Whether the value is well formed: an IRI without invalid characters, a literal whose label is a valid lexical
     * form of its datatype and whose language tag is well formed. Blank nodes are valid.
     */
    public static boolean isValid(@Nonnull final Value theValue) {
        if (theValue instanceof IRI) {
            return !containsInvalidIRICharacters(theValue.toString());
        }
        if (theValue instanceof Literal) {
            final Literal aLiteral = (Literal) theValue;
            if (aLiteral.lang().isPresent()) {
                return LANG_TAG.matcher(aLiteral.lang().get()).matches();
            }
            return XMLDatatypes.isValidValue(aLiteral.label(), aLiteral.datatype());
        }
        return Objects.nonNull(theValue);
    }

    /**
     * Whether the IRI string holds characters that IRIs may not hold: spaces, control characters and {@code <>"{}|^`\}.
     */
    public static boolean containsInvalidIRICharacters(@Nonnull final String theIRI) {
        for (int i = 0; i < theIRI.length(); i++) {
            final char c = theIRI.charAt(i);
            if (c <= 0x20 || c == '<' || c == '>' || c == '"' || c == '{' || c == '}' || c == '|' || c == '^' || c == '`' || c == '\\') {
                return true;
            }
        }
        return false;
    }

    public static boolean containsLeadingOrTrailingWhitespace(@Nonnull final String theIRI) {
        return !theIRI.isEmpty() && (Character.isWhitespace(theIRI.charAt(0)) || Character.isWhitespace(theIRI.charAt(theIRI.length() - 1)));
    }
}
