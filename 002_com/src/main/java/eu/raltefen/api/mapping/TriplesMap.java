package eu.raltefen.api.mapping;

import java.util.List;
import java.util.Set;

/**
 * An R2RML triples map: a logical table, a subject map and predicate-object maps.
 */
public interface TriplesMap {

    LogicalTable getLogicalTable();

    void setLogicalTable(LogicalTable lt);

    SubjectMap getSubjectMap();

    void setSubjectMap(SubjectMap sm);

    void addPredicateObjectMap(PredicateObjectMap pom);

    List<PredicateObjectMap> getPredicateObjectMaps();

    void setResource(Object res);

    <R> R getResource(Class<R> resourceClass);

    <T> Set<T> serialize(Class<T> tripleClass);
}
