/*
 * Holds static lookup data for R2RML mappings: a table from java.sql.Types codes to XSD datatype
 * IRIs, the R2RML vocabulary as IRI constants, and a percent-encoding helper built on
 * UriTemplate's EncodeForURI table.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.google.common.collect.ImmutableMap;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.sql.Types;
import java.util.Map;

/**
 * Class containing JDBC type to Datatype map as well as R2RML term constants
 */
public class R2RMLUtils {

    /**
     * Several JDBC codes collapse onto one datatype. BIT, TINYINT through BIGINT, and ROWID all
     * map to integer, while FLOAT, REAL, DOUBLE, NUMERIC and DECIMAL all map to double. Character,
     * CLOB, XML, NULL and JAVA_OBJECT codes map to string, and the binary codes and BLOB map to
     * hexBinary. TIMESTAMP_WITH_TIMEZONE maps to dateTimeStamp, but TIME_WITH_TIMEZONE maps to
     * plain time. A code not listed, such as ARRAY or STRUCT, makes get return null.
     */
    public static final ImmutableMap<Integer, IRI> JDBC_TO_XSD_TYPES = ImmutableMap.<Integer, IRI>builder()
                                                                                                .put(Types.BIT, Datatype.INTEGER.iri())
                                                                                                .put(Types.TINYINT, Datatype.INTEGER.iri())
                                                                                                .put(Types.SMALLINT, Datatype.INTEGER.iri())
                                                                                                .put(Types.INTEGER, Datatype.INTEGER.iri())
                                                                                                .put(Types.BIGINT, Datatype.INTEGER.iri())
                                                                                                .put(Types.ROWID, Datatype.INTEGER.iri())
                                                                                                .put(Types.FLOAT, Datatype.DOUBLE.iri())
                                                                                                .put(Types.REAL, Datatype.DOUBLE.iri())
                                                                                                .put(Types.DOUBLE, Datatype.DOUBLE.iri())
                                                                                                .put(Types.NUMERIC, Datatype.DOUBLE.iri())
                                                                                                .put(Types.DECIMAL, Datatype.DOUBLE.iri())
                                                                                                .put(Types.CHAR, Datatype.STRING.iri())
                                                                                                .put(Types.VARCHAR, Datatype.STRING.iri())
                                                                                                .put(Types.LONGVARCHAR, Datatype.STRING.iri())
                                                                                                .put(Types.NCHAR, Datatype.STRING.iri())
                                                                                                .put(Types.NVARCHAR, Datatype.STRING.iri())
                                                                                                .put(Types.LONGNVARCHAR, Datatype.STRING.iri())
                                                                                                .put(Types.BINARY, Datatype.HEXBINARY.iri())
                                                                                                .put(Types.VARBINARY, Datatype.HEXBINARY.iri())
                                                                                                .put(Types.LONGVARBINARY, Datatype.HEXBINARY.iri())
                                                                                                .put(Types.BLOB, Datatype.HEXBINARY.iri())
                                                                                                .put(Types.CLOB, Datatype.STRING.iri())
                                                                                                .put(Types.NCLOB, Datatype.STRING.iri())
                                                                                                .put(Types.SQLXML, Datatype.STRING.iri())
                                                                                                .put(Types.DATE, Datatype.DATE.iri())
                                                                                                .put(Types.TIME, Datatype.TIME.iri())
                                                                                                .put(Types.TIME_WITH_TIMEZONE, Datatype.TIME.iri())
                                                                                                .put(Types.TIMESTAMP, Datatype.DATETIME.iri())
                                                                                                .put(Types.TIMESTAMP_WITH_TIMEZONE, Datatype.DATETIMESTAMP.iri())
                                                                                                .put(Types.BOOLEAN, Datatype.BOOLEAN.iri())
                                                                                                .put(Types.NULL, Datatype.STRING.iri())
                                                                                                .put(Types.JAVA_OBJECT, Datatype.STRING.iri())
                                                                                                .build();

    // rr R2RML vocabulary
    public static class RR {

        /**
         * The namespace for every constant below; each IRI is built by appending its local name to
         * NS.
         */
        public static final String NS = "http://www.w3.org/ns/r2rml#";

        /**
         * Term type for IRI terms; MappingTermMapBuilder passes it when building template term
         * maps.
         */
        public static final IRI IRI = Values.iri(NS, "IRI");

        /**
         * Term type for literal terms.
         */
        public static final IRI Literal = Values.iri(NS, "Literal");

        /**
         * Term type for blank node terms.
         */
        public static final IRI BlankNode = Values.iri(NS, "BlankNode");

        /**
         * Class of a triples map resource.
         */
        public static final IRI TriplesMap = Values.iri(NS, "TriplesMap");

        /**
         * Links a triples map to its logical table.
         */
        public static final IRI logicalTable = Values.iri(NS, "logicalTable");

        /**
         * Gives a logical table as an SQL query.
         */
        public static final IRI sqlQuery = Values.iri(NS, "sqlQuery");

        /**
         * Gives a logical table as a table name.
         */
        public static final IRI tableName = Values.iri(NS, "tableName");

        /**
         * Names the SQL version of a logical table.
         */
        public static final IRI sqlVersion = Values.iri(NS, "sqlVersion");

        /**
         * Constant shortcut properties: subject, predicate, object and graph take a constant value
         * in place of a full term map.
         */
        public static final IRI subject = Values.iri(NS, "subject");

        public static final IRI predicate = Values.iri(NS, "predicate");

        public static final IRI object = Values.iri(NS, "object");

        /**
         * The graph shortcut, completing the four constant shortcut properties.
         */
        public static final IRI graph = Values.iri(NS, "graph");

        /**
         * Links a triples map to each of its predicate-object pairs.
         */
        public static final IRI predicateObjectMap = Values.iri(NS, "predicateObjectMap");

        /**
         * Term map properties: the subject, predicate, object and graph maps of a triples map or
         * predicate-object map.
         */
        public static final IRI subjectMap = Values.iri(NS, "subjectMap");

        public static final IRI predicateMap = Values.iri(NS, "predicateMap");

        public static final IRI objectMap = Values.iri(NS, "objectMap");

        public static final IRI graphMap = Values.iri(NS, "graphMap");

        /**
         * Used by ReferencingTermMap.toRdf to point a referencing object map at its parent triples
         * map.
         */
        public static final IRI parentTriplesMap = Values.iri(NS, "parentTriplesMap");

        /**
         * Property holding an inverse expression.
         */
        public static final IRI inverseExpression = Values.iri(NS, "inverseExpression");

        /**
         * Term map properties that say where a value comes from: a column, a constant or a
         * template.
         */
        public static final IRI column = Values.iri(NS, "column");

        public static final IRI constant = Values.iri(NS, "constant");

        public static final IRI template = Values.iri(NS, "template");

        /**
         * Properties giving a term map's term type, datatype and language.
         */
        public static final IRI termType = Values.iri(NS, "termType");

        public static final IRI datatype = Values.iri(NS, "datatype");

        public static final IRI language = Values.iri(NS, "language");

        /**
         * The trailing underscore is there because class is a Java keyword; the IRI's local name
         * is still "class".
         */
        public static final IRI class_ = Values.iri(NS, "class");

        /**
         * Join vocabulary: ReferencingTermMap.toRdf adds one joinCondition node per pair, each
         * with a child and a parent column.
         */
        public static final IRI joinCondition = Values.iri(NS, "joinCondition");

        public static final IRI child = Values.iri(NS, "child");

        public static final IRI parent = Values.iri(NS, "parent");

    }

    /**
     * Percent encode a given path component of an IRI
     *
     * @param pe the string to encode
     * @return the encoded string
     */
    public static String percentEncode(String pe) {
        // Each entry's value is replaced by its key throughout the string. Each pass works on the
        // output of the previous one, so the table's iteration order matters if one entry's key
        // contains another entry's value. A null argument throws NullPointerException at the first
        // replace.
        for (Map.Entry<String, String> e : UriTemplate.EncodeForURI.TABLE.entrySet()) {
            pe = pe.replace(e.getValue(), e.getKey());
        }

        return pe;
    }

}
