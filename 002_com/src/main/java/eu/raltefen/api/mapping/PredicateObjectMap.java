/*
 * Declares the parts of a predicate-object map: predicate maps, plain or referencing object maps,
 * and graph maps, each read back as a list.
 */
package eu.raltefen.api.mapping;

import java.util.List;

/**
 * A predicate-object map of a triples map.
 */
public interface PredicateObjectMap {

    void addPredicateMap(PredicateMap pm);

    void addObjectMap(ObjectMap om);

    void addRefObjectMap(RefObjectMap rom);

    void addGraphMap(GraphMap gm);

    /**
     * Referencing object maps are the only kind this interface can remove.
     */
    void removeRefObjectMap(RefObjectMap rom);

    PredicateMap getPredicateMap(int index);

    ObjectMap getObjectMap(int index);

    List<PredicateMap> getPredicateMaps();

    List<ObjectMap> getObjectMaps();

    List<RefObjectMap> getRefObjectMaps();

    List<GraphMap> getGraphMaps();

    void setResource(Object res);

    <R> R getResource(Class<R> resourceClass);
}
