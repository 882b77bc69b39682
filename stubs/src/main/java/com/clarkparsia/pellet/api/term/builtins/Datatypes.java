// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.builtins.Datatypes
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.google.common.collect.ImmutableSet;

/**
 * The datatypes of the OWL 2 datatype map.
 */
public final class Datatypes {

    public static final NamedDatatype TOP = TermFactory.namedDatatype("http://www.w3.org/2000/01/rdf-schema#Literal");

    public static final NamedDatatype LITERAL = TermFactory.namedDatatype("http://www.w3.org/2000/01/rdf-schema#Literal");

    public static final NamedDatatype XML_LITERAL = TermFactory.namedDatatype("http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

    public static final NamedDatatype LANG_STRING = TermFactory.namedDatatype("http://www.w3.org/1999/02/22-rdf-syntax-ns#langString");

    public static final NamedDatatype PLAIN_LITERAL = TermFactory.namedDatatype("http://www.w3.org/1999/02/22-rdf-syntax-ns#PlainLiteral");

    public static final NamedDatatype ANY_URI = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#anyURI");

    public static final NamedDatatype BASE_64_BINARY = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#base64Binary");

    public static final NamedDatatype BOOLEAN = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#boolean");

    public static final NamedDatatype BYTE = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#byte");

    public static final NamedDatatype DATE = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#date");

    public static final NamedDatatype DATE_TIME = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#dateTime");

    public static final NamedDatatype DATE_TIME_STAMP = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#dateTimeStamp");

    public static final NamedDatatype DECIMAL = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#decimal");

    public static final NamedDatatype DOUBLE = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#double");

    public static final NamedDatatype FLOAT = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#float");

    public static final NamedDatatype HEX_BINARY = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#hexBinary");

    public static final NamedDatatype INT = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#int");

    public static final NamedDatatype INTEGER = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#integer");

    public static final NamedDatatype LANGUAGE = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#language");

    public static final NamedDatatype LONG = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#long");

    public static final NamedDatatype NAME = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#Name");

    public static final NamedDatatype NCNAME = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#NCName");

    public static final NamedDatatype NEGATIVE_INTEGER = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#negativeInteger");

    public static final NamedDatatype NMTOKEN = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#NMTOKEN");

    public static final NamedDatatype NON_NEGATIVE_INTEGER = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#nonNegativeInteger");

    public static final NamedDatatype NON_POSITIVE_INTEGER = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#nonPositiveInteger");

    public static final NamedDatatype NORMALIZED_STRING = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#normalizedString");

    public static final NamedDatatype POSITIVE_INTEGER = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#positiveInteger");

    public static final NamedDatatype SHORT = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#short");

    public static final NamedDatatype STRING = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#string");

    public static final NamedDatatype TIME = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#time");

    public static final NamedDatatype TOKEN = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#token");

    public static final NamedDatatype UNSIGNED_BYTE = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#unsignedByte");

    public static final NamedDatatype UNSIGNED_INT = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#unsignedInt");

    public static final NamedDatatype UNSIGNED_LONG = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#unsignedLong");

    public static final NamedDatatype UNSIGNED_SHORT = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#unsignedShort");

    public static final NamedDatatype REAL = TermFactory.namedDatatype("http://www.w3.org/2002/07/owl#real");

    public static final NamedDatatype RATIONAL = TermFactory.namedDatatype("http://www.w3.org/2002/07/owl#rational");

    private static final ImmutableSet<NamedDatatype> BUILT_INS = ImmutableSet.of(LITERAL, XML_LITERAL, LANG_STRING, PLAIN_LITERAL, ANY_URI, BASE_64_BINARY, BOOLEAN, BYTE, DATE, DATE_TIME, DATE_TIME_STAMP, DECIMAL, DOUBLE, FLOAT, HEX_BINARY, INT, INTEGER, LANGUAGE, LONG, NAME, NCNAME, NEGATIVE_INTEGER, NMTOKEN, NON_NEGATIVE_INTEGER, NON_POSITIVE_INTEGER, NORMALIZED_STRING, POSITIVE_INTEGER, SHORT, STRING, TIME, TOKEN, UNSIGNED_BYTE, UNSIGNED_INT, UNSIGNED_LONG, UNSIGNED_SHORT, REAL, RATIONAL);

    private Datatypes() {
    }

    public static ImmutableSet<NamedDatatype> getBuiltIns() {
        return BUILT_INS;
    }

    public static boolean isBuiltIn(final Datatype theDatatype) {
        return BUILT_INS.contains(theDatatype);
    }
}
