package com.drasator.stark;

import com.drasator.stark.impl.IRIImpl;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The built-in datatypes of literals, with their IRIs. Datatypes that are not built in are {@link #UDF}: such literals
 * keep their own datatype IRI ({@link Literal#datatypeIRI()}).
 * <p>
 * {@link #getId()} is the ordinal, so {@code Datatype.values()[id]} gives the datatype back: new constants go at
 * the end.
 */
public enum Datatype {

    UDF(null),
    STRING(XMLDatatypes.XSD_NS + "string"),
    LANG_STRING("http://www.w3.org/1999/02/22-rdf-syntax-ns#langString"),
    BOOLEAN(XMLDatatypes.XSD_NS + "boolean"),
    DECIMAL(XMLDatatypes.XSD_NS + "decimal"),
    INTEGER(XMLDatatypes.XSD_NS + "integer"),
    DOUBLE(XMLDatatypes.XSD_NS + "double"),
    FLOAT(XMLDatatypes.XSD_NS + "float"),
    LONG(XMLDatatypes.XSD_NS + "long"),
    INT(XMLDatatypes.XSD_NS + "int"),
    SHORT(XMLDatatypes.XSD_NS + "short"),
    BYTE(XMLDatatypes.XSD_NS + "byte"),
    UNSIGNED_LONG(XMLDatatypes.XSD_NS + "unsignedLong"),
    UNSIGNED_INT(XMLDatatypes.XSD_NS + "unsignedInt"),
    UNSIGNED_SHORT(XMLDatatypes.XSD_NS + "unsignedShort"),
    UNSIGNED_BYTE(XMLDatatypes.XSD_NS + "unsignedByte"),
    POSITIVE_INTEGER(XMLDatatypes.XSD_NS + "positiveInteger"),
    NON_NEGATIVE_INTEGER(XMLDatatypes.XSD_NS + "nonNegativeInteger"),
    NEGATIVE_INTEGER(XMLDatatypes.XSD_NS + "negativeInteger"),
    NON_POSITIVE_INTEGER(XMLDatatypes.XSD_NS + "nonPositiveInteger"),
    DATETIME(XMLDatatypes.XSD_NS + "dateTime"),
    DATETIMESTAMP(XMLDatatypes.XSD_NS + "dateTimeStamp"),
    DATE(XMLDatatypes.XSD_NS + "date"),
    TIME(XMLDatatypes.XSD_NS + "time"),
    GYEAR(XMLDatatypes.XSD_NS + "gYear"),
    GYEARMONTH(XMLDatatypes.XSD_NS + "gYearMonth"),
    GMONTH(XMLDatatypes.XSD_NS + "gMonth"),
    GMONTHDAY(XMLDatatypes.XSD_NS + "gMonthDay"),
    GDAY(XMLDatatypes.XSD_NS + "gDay"),
    DURATION(XMLDatatypes.XSD_NS + "duration"),
    DURATION_YEARMONTH(XMLDatatypes.XSD_NS + "yearMonthDuration"),
    DURATION_DAYTIME(XMLDatatypes.XSD_NS + "dayTimeDuration"),
    ANYURI(XMLDatatypes.XSD_NS + "anyURI"),
    HEXBINARY(XMLDatatypes.XSD_NS + "hexBinary"),
    BASE64BINARY(XMLDatatypes.XSD_NS + "base64Binary"),
    NORMALIZEDSTRING(XMLDatatypes.XSD_NS + "normalizedString"),
    TOKEN(XMLDatatypes.XSD_NS + "token"),
    LANGUAGE(XMLDatatypes.XSD_NS + "language"),
    NAME(XMLDatatypes.XSD_NS + "Name"),
    NCNAME(XMLDatatypes.XSD_NS + "NCName"),
    NMTOKEN(XMLDatatypes.XSD_NS + "NMTOKEN"),
    QNAME(XMLDatatypes.XSD_NS + "QName"),
    XMLLITERAL("http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"),
    NOTATION(XMLDatatypes.XSD_NS + "NOTATION"),
    NMTOKENS(XMLDatatypes.XSD_NS + "NMTOKENS"),
    ID(XMLDatatypes.XSD_NS + "ID"),
    IDREF(XMLDatatypes.XSD_NS + "IDREF"),
    IDREFS(XMLDatatypes.XSD_NS + "IDREFS"),
    ENTITY(XMLDatatypes.XSD_NS + "ENTITY"),
    ENTITIES(XMLDatatypes.XSD_NS + "ENTITIES");

    private static final Map<IRI, Datatype> BY_IRI = new HashMap<>();

    static {
        for (Datatype aDatatype : values()) {
            if (aDatatype.mIRI != null) {
                BY_IRI.put(aDatatype.mIRI, aDatatype);
            }
        }
    }

    private final IRI mIRI;

    Datatype(final String theIRI) {
        mIRI = theIRI == null ? new IRIImpl("tag:drasator:api:datatype:udf") : new IRIImpl(theIRI);
    }

    /**
     * The IRI of the datatype. {@link #UDF} has a placeholder IRI; a user-defined literal's own IRI is
     * {@link Literal#datatypeIRI()}.
     */
    @Nonnull
    public IRI iri() {
        return mIRI;
    }

    /**
     * The id of the datatype, as given to {@link #of(int)}.
     */
    public int getId() {
        return ordinal();
    }

    /**
     * The built-in datatype with the IRI, or {@link #UDF} if it is not built in (or null).
     */
    @Nonnull
    public static Datatype of(final IRI theIRI) {
        if (theIRI == null) {
            return UDF;
        }
        final Datatype aDatatype = BY_IRI.get(theIRI);
        return aDatatype == null || aDatatype == UDF ? UDF : aDatatype;
    }

    /**
     * The datatype with the id ({@link #getId()}).
     *
     * @throws IllegalArgumentException if there is no such id
     */
    @Nonnull
    public static Datatype of(final int theId) {
        final Datatype[] aValues = values();
        if (theId < 0 || theId >= aValues.length) {
            throw new IllegalArgumentException("Unknown datatype id: " + theId);
        }
        return aValues[theId];
    }

    @Override
    public String toString() {
        return this == UDF ? "UDF" : mIRI.toString();
    }
}
