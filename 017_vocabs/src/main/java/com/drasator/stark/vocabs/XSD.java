/*
 * Names the XML Schema datatypes as RDF IRIs, each built once by the IRI factory from the shared
 * namespace and the datatype's local name. Code that types literals or compares datatypes reads
 * these constants instead of building its own IRIs.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The XML Schema datatypes.
 */
public final class XSD {

    /**
     * Every constant below is built from this namespace, so the namespace and the local names
     * together give each datatype's full IRI.
     */
    public static final String NAMESPACE = "http://www.w3.org/2001/XMLSchema#";

    /**
     * An alias of NAMESPACE, holding the same string object, for callers that use the short name.
     */
    public static final String NS = NAMESPACE;

    /**
     * The constants are static and final, so each is built once when the class loads and is shared
     * by every caller.
     */
    public static final IRI STRING = Values.iri(NAMESPACE, "string");
    public static final IRI BOOLEAN = Values.iri(NAMESPACE, "boolean");
    public static final IRI DECIMAL = Values.iri(NAMESPACE, "decimal");
    public static final IRI INTEGER = Values.iri(NAMESPACE, "integer");
    public static final IRI DOUBLE = Values.iri(NAMESPACE, "double");
    public static final IRI FLOAT = Values.iri(NAMESPACE, "float");
    public static final IRI LONG = Values.iri(NAMESPACE, "long");
    public static final IRI INT = Values.iri(NAMESPACE, "int");
    public static final IRI SHORT = Values.iri(NAMESPACE, "short");
    public static final IRI BYTE = Values.iri(NAMESPACE, "byte");
    /**
     * DATETIMESTAMP and the two duration subtypes that follow extend the basic datatypes above;
     * each is a separate IRI, not an alias of dateTime or duration.
     */
    public static final IRI DATETIME = Values.iri(NAMESPACE, "dateTime");
    public static final IRI DATETIMESTAMP = Values.iri(NAMESPACE, "dateTimeStamp");
    public static final IRI DATE = Values.iri(NAMESPACE, "date");
    public static final IRI TIME = Values.iri(NAMESPACE, "time");
    public static final IRI GYEAR = Values.iri(NAMESPACE, "gYear");
    public static final IRI GYEARMONTH = Values.iri(NAMESPACE, "gYearMonth");
    public static final IRI GMONTH = Values.iri(NAMESPACE, "gMonth");
    public static final IRI GMONTHDAY = Values.iri(NAMESPACE, "gMonthDay");
    public static final IRI GDAY = Values.iri(NAMESPACE, "gDay");
    public static final IRI DURATION = Values.iri(NAMESPACE, "duration");
    public static final IRI DAYTIMEDURATION = Values.iri(NAMESPACE, "dayTimeDuration");
    public static final IRI YEARMONTHDURATION = Values.iri(NAMESPACE, "yearMonthDuration");
    public static final IRI ANYURI = Values.iri(NAMESPACE, "anyURI");
    public static final IRI HEXBINARY = Values.iri(NAMESPACE, "hexBinary");
    public static final IRI BASE64BINARY = Values.iri(NAMESPACE, "base64Binary");
    /**
     * The unsigned, sign-restricted and string-derived types that follow are the derived integer
     * and string datatypes, each named by its own local name.
     */
    public static final IRI UNSIGNED_LONG = Values.iri(NAMESPACE, "unsignedLong");
    public static final IRI UNSIGNED_INT = Values.iri(NAMESPACE, "unsignedInt");
    public static final IRI UNSIGNED_SHORT = Values.iri(NAMESPACE, "unsignedShort");
    public static final IRI UNSIGNED_BYTE = Values.iri(NAMESPACE, "unsignedByte");
    public static final IRI POSITIVE_INTEGER = Values.iri(NAMESPACE, "positiveInteger");
    public static final IRI NON_NEGATIVE_INTEGER = Values.iri(NAMESPACE, "nonNegativeInteger");
    public static final IRI NEGATIVE_INTEGER = Values.iri(NAMESPACE, "negativeInteger");
    public static final IRI NON_POSITIVE_INTEGER = Values.iri(NAMESPACE, "nonPositiveInteger");
    public static final IRI NORMALIZEDSTRING = Values.iri(NAMESPACE, "normalizedString");
    public static final IRI TOKEN = Values.iri(NAMESPACE, "token");
    public static final IRI LANGUAGE = Values.iri(NAMESPACE, "language");

    /**
     * The class is only a holder of constants; throwing here stops instances even when the
     * constructor is reached through reflection.
     */
    private XSD() {
        throw new AssertionError();
    }
}
