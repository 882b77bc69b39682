package eu.raltefen.api.mapping;

import java.util.List;

/**
 * A referencing object map: the objects are the subjects of a parent triples map, joined on the join conditions.
 */
public interface RefObjectMap {

    TriplesMap getParentMap();

    void setParentMap(TriplesMap parentMap);

    void addJoinCondition(Join join);

    List<Join> getJoinConditions();

    void setResource(Object res);

    <R> R getResource(Class<R> resourceClass);
}
