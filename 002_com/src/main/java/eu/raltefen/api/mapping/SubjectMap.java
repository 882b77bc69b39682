/*
 * Adds to a term map the classes that its subjects are typed with, and its graph maps.
 */
package eu.raltefen.api.mapping;

import java.util.List;

/**
 * The subject map of a triples map.
 */
public interface SubjectMap extends TermMap {

    void addClass(Object classURI);

    <R> List<R> getClasses(Class<R> resourceClass);

    void removeClass(Object classURI);

    void addGraphMap(GraphMap gm);

    List<GraphMap> getGraphMaps();

    void setTermType(Object typeURI);
}
