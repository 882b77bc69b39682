/*
 * Holds R2RML vocabulary IRIs, a table of XSD datatypes for SQL column types, and a helper that
 * swaps encoded sequences back using the URI template encoding table.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.google.common.collect.ImmutableMap;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Map;

import org.apache.calcite.sql.type.SqlTypeName;

public class R2RMLUtils {

    /**
     * IRIs built in the R2RML namespace, grouped into term types, structural keys and term map
     * properties. Entries marked private are used in that namespace in addition to the standard
     * ones.
     */
    public static class RR {

        public static final String NS = "http://www.w3.org/ns/r2rml#";

        // termType
        public static final IRI IRI = Values.iri(NS, "IRI");
        public static final IRI Literal = Values.iri(NS, "Literal");
        public static final IRI BlankNode = Values.iri(NS, "BlankNode");
        public static final IRI Statement = Values.iri(NS, "Statement");
        // private termTypes
        public static final IRI AnyUri = Datatype.ANYURI.iri();

        // key
        public static final IRI TriplesMap = Values.iri(NS, "TriplesMap");
        public static final IRI logicalTable = Values.iri(NS, "logicalTable");
        public static final IRI sqlQuery = Values.iri(NS, "sqlQuery");
        public static final IRI tableName = Values.iri(NS, "tableName");
        public static final IRI sqlVersion = Values.iri(NS, "sqlVersion");
        public static final IRI subject = Values.iri(NS, "subject");
        public static final IRI predicate = Values.iri(NS, "predicate");
        public static final IRI object = Values.iri(NS, "object");
        public static final IRI graph = Values.iri(NS, "graph");
        public static final IRI predicateObjectMap = Values.iri(NS, "predicateObjectMap");
        public static final IRI subjectMap = Values.iri(NS, "subjectMap");
        public static final IRI predicateMap = Values.iri(NS, "predicateMap");
        public static final IRI objectMap = Values.iri(NS, "objectMap");
        public static final IRI graphMap = Values.iri(NS, "graphMap");
        public static final IRI parentTriplesMap = Values.iri(NS, "parentTriplesMap");
        public static final IRI inverseExpression = Values.iri(NS, "inverseExpression"); // private

        // termmap
        public static final IRI column = Values.iri(NS, "column");
        public static final IRI constant = Values.iri(NS, "constant");
        public static final IRI template = Values.iri(NS, "template");
        public static final IRI termType = Values.iri(NS, "termType");
        public static final IRI datatype = Values.iri(NS, "datatype");
        public static final IRI language = Values.iri(NS, "language");
        public static final IRI class_ = Values.iri(NS, "class");
        public static final IRI joinCondition = Values.iri(NS, "joinCondition");
        public static final IRI child = Values.iri(NS, "child");
        public static final IRI parent = Values.iri(NS, "parent");
        public static final IRI allowLeftJoin = Values.iri(NS, "allowLeftJoin"); // private
    }

    /**
     * Gives the default RDF datatype for a SQL column type when a mapping names no datatype. All
     * integer widths map to xsd:integer. FLOAT, REAL, DOUBLE and DECIMAL all map to xsd:double, so
     * a DECIMAL column is typed as a double. A TIMESTAMP maps to xsd:dateTime, while a TIMESTAMP
     * WITH LOCAL TIME ZONE maps to the date-time-stamp datatype. Every interval type maps to
     * xsd:duration. NULL and ANY fall back to xsd:string, and callers use xsd:string for any type
     * not listed here.
     */
    public static final ImmutableMap<SqlTypeName, IRI> SQL_TO_XSD_TYPES = ImmutableMap.<SqlTypeName, IRI>builder()
            .put(SqlTypeName.TINYINT, Datatype.INTEGER.iri())
            .put(SqlTypeName.SMALLINT, Datatype.INTEGER.iri())
            .put(SqlTypeName.INTEGER, Datatype.INTEGER.iri())
            .put(SqlTypeName.BIGINT, Datatype.INTEGER.iri())
            .put(SqlTypeName.FLOAT, Datatype.DOUBLE.iri())
            .put(SqlTypeName.REAL, Datatype.DOUBLE.iri())
            .put(SqlTypeName.DOUBLE, Datatype.DOUBLE.iri())
            .put(SqlTypeName.DECIMAL, Datatype.DOUBLE.iri())
            .put(SqlTypeName.CHAR, Datatype.STRING.iri())
            .put(SqlTypeName.VARCHAR, Datatype.STRING.iri())
            .put(SqlTypeName.BINARY, Datatype.HEXBINARY.iri())
            .put(SqlTypeName.VARBINARY, Datatype.HEXBINARY.iri())
            .put(SqlTypeName.DATE, Datatype.DATE.iri())
            .put(SqlTypeName.TIME, Datatype.TIME.iri())
            .put(SqlTypeName.TIME_WITH_LOCAL_TIME_ZONE, Datatype.TIME.iri())
            .put(SqlTypeName.TIMESTAMP, Datatype.DATETIME.iri())
            .put(SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE, Datatype.DATETIMESTAMP.iri())
            .put(SqlTypeName.BOOLEAN, Datatype.BOOLEAN.iri())
            .put(SqlTypeName.NULL, Datatype.STRING.iri())
            .put(SqlTypeName.ANY, Datatype.STRING.iri())
            .put(SqlTypeName.INTERVAL_YEAR, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_YEAR_MONTH, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_MONTH, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_DAY, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_DAY_HOUR, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_DAY_MINUTE, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_DAY_SECOND, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_HOUR, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_HOUR_MINUTE, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_HOUR_SECOND, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_MINUTE, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_MINUTE_SECOND, Datatype.DURATION.iri())
            .put(SqlTypeName.INTERVAL_SECOND, Datatype.DURATION.iri())
            .build();

    /**
     * Walks the encoding table and, for each entry, replaces every occurrence of its value in the
     * string with its key. The replacements run one after another on the running result, so text
     * produced by an earlier entry can be rewritten again by a later one, depending on the table's
     * iteration order. A string containing none of the values comes back unchanged.
     */
    public static String percentEncode(String pe) {
        for (Map.Entry<String, String> e : UriTemplate.EncodeForURI.TABLE.entrySet()) {
            String tmp = e.getKey();
            // String.replace replaces every occurrence, not just the first, and returns a new
            // string that is then carried into the next iteration.
            tmp = pe.replace(e.getValue(), tmp);
            pe = tmp;
        }
        return pe;
    }
}
