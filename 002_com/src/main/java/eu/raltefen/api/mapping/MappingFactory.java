/*
 * Declares the factory methods for R2RML mapping objects: logical tables, templates and inverse
 * expressions feed subject, predicate, object and graph maps, which are combined into
 * predicate-object maps and triples maps.
 */
package eu.raltefen.api.mapping;

import eu.raltefen.api.mapping.TermMap.TermMapType;

/**
 * Creates the parts of R2RML mappings.
 */
public interface MappingFactory {

    TriplesMap createTriplesMap(LogicalTable lt, SubjectMap sm);

    LogicalTable createSQLBaseTableOrView(String tableName);

    LogicalTable createR2RMLView(String query);

    Template createTemplate();

    Template createTemplate(String template);

    InverseExpression createInverseExpression(String invExp);

    SubjectMap createSubjectMap(Template template);

    /**
     * The type says whether the string is read as a column name or as a constant value.
     */
    SubjectMap createSubjectMap(TermMapType type, String columnOrConst);

    PredicateMap createPredicateMap(Template template);

    PredicateMap createPredicateMap(TermMapType type, String columnOrConst);

    ObjectMap createObjectMap(Template template);

    ObjectMap createObjectMap(TermMapType type, String columnOrConst);

    GraphMap createGraphMap(Template template);

    GraphMap createGraphMap(TermMapType type, String columnOrConst);

    PredicateObjectMap createPredicateObjectMap(PredicateMap pm, ObjectMap om);

    PredicateObjectMap createPredicateObjectMap(PredicateMap pm, RefObjectMap rom);

    /**
     * Join conditions are added to the returned map afterwards through its addJoinCondition.
     */
    RefObjectMap createRefObjectMap(TriplesMap parentMap);

    /**
     * The child column belongs to the referencing map's logical table, and the parent column to
     * the parent triples map's.
     */
    Join createJoinCondition(String childColumn, String parentColumn);
}
