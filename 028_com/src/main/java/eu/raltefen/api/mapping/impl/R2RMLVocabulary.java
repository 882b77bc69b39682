/*
 * Constant IRIs for R2RML terms, each built by appending a local name to the namespace. The
 * manager uses them to query graphs, and the mapping classes use them to write triples.
 */
package eu.raltefen.api.mapping.impl;

/**
 * The R2RML terms that the mapping manager reads and writes.
 */
public final class R2RMLVocabulary {

    /**
     * Every constant below starts with this namespace; for example, TRIPLES_MAP is this string
     * followed by TriplesMap.
     */
    public static final String NS = "http://www.w3.org/ns/r2rml#";

    /**
     * Classes and properties that the manager reads and the mapping classes write.
     */
    public static final String TRIPLES_MAP = NS + "TriplesMap";
    public static final String LOGICAL_TABLE = NS + "logicalTable";
    public static final String TABLE_NAME = NS + "tableName";
    public static final String SQL_QUERY = NS + "sqlQuery";
    public static final String SUBJECT_MAP = NS + "subjectMap";
    public static final String SUBJECT = NS + "subject";
    public static final String PREDICATE_OBJECT_MAP = NS + "predicateObjectMap";
    public static final String PREDICATE_MAP = NS + "predicateMap";
    public static final String PREDICATE = NS + "predicate";
    public static final String OBJECT_MAP = NS + "objectMap";
    public static final String OBJECT = NS + "object";
    public static final String GRAPH_MAP = NS + "graphMap";
    public static final String GRAPH = NS + "graph";
    public static final String CLASS = NS + "class";
    public static final String TEMPLATE = NS + "template";
    public static final String COLUMN = NS + "column";
    public static final String CONSTANT = NS + "constant";
    public static final String TERM_TYPE = NS + "termType";
    public static final String DATATYPE = NS + "datatype";
    public static final String LANGUAGE = NS + "language";
    public static final String INVERSE_EXPRESSION = NS + "inverseExpression";
    public static final String PARENT_TRIPLES_MAP = NS + "parentTriplesMap";
    public static final String JOIN_CONDITION = NS + "joinCondition";
    public static final String CHILD = NS + "child";
    public static final String PARENT = NS + "parent";

    /**
     * Values for rr:termType; LITERAL is also compared with lexical forms to detect literal-typed
     * term maps.
     */
    public static final String IRI = NS + "IRI";
    public static final String BLANK_NODE = NS + "BlankNode";
    public static final String LITERAL = NS + "Literal";

    /**
     * Private, so the class is never instantiated and only its static constants are used.
     */
    private R2RMLVocabulary() {
    }
}
