/*
 * Holds the predicate maps, object maps, referencing object maps and graph maps of one
 * predicate-object map, and writes them out as triples. Each add method appends to its own list,
 * and only graph maps are de-duplicated. The getters hand back read-only views of the live lists.
 * collect links this map's node to each part's node and then lets the part add its own triples, so
 * every part must be an R2RMLResource.
 */
package eu.raltefen.api.mapping.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eu.raltefen.api.mapping.GraphMap;
import eu.raltefen.api.mapping.LibConfiguration;
import eu.raltefen.api.mapping.ObjectMap;
import eu.raltefen.api.mapping.PredicateMap;
import eu.raltefen.api.mapping.PredicateObjectMap;
import eu.raltefen.api.mapping.RefObjectMap;

/**
 * A predicate-object map: one or more predicate maps, and object maps or referencing object maps.
 */
public class PredicateObjectMapImpl extends R2RMLResource implements PredicateObjectMap {

    private final List<PredicateMap> mPredicateMaps = new ArrayList<>();

    private final List<ObjectMap> mObjectMaps = new ArrayList<>();

    private final List<RefObjectMap> mRefObjectMaps = new ArrayList<>();

    private final List<GraphMap> mGraphMaps = new ArrayList<>();

    public PredicateObjectMapImpl(LibConfiguration theLib) {
        super(theLib);
    }

    @Override
    public void addPredicateMap(PredicateMap pm) {
        mPredicateMaps.add(pm);
    }

    @Override
    public void addObjectMap(ObjectMap om) {
        mObjectMaps.add(om);
    }

    @Override
    public void addRefObjectMap(RefObjectMap rom) {
        mRefObjectMaps.add(rom);
    }

    @Override
    public void addGraphMap(GraphMap gm) {
        // Duplicates are found with equals, so adding the same graph map twice leaves one entry;
        // the other three lists accept repeats.
        if (!mGraphMaps.contains(gm)) {
            mGraphMaps.add(gm);
        }
    }

    @Override
    public void removeRefObjectMap(RefObjectMap rom) {
        mRefObjectMaps.remove(rom);
    }

    @Override
    public PredicateMap getPredicateMap(int index) {
        return mPredicateMaps.get(index);
    }

    @Override
    public ObjectMap getObjectMap(int index) {
        return mObjectMaps.get(index);
    }

    @Override
    public List<PredicateMap> getPredicateMaps() {
        return Collections.unmodifiableList(mPredicateMaps);
    }

    @Override
    public List<ObjectMap> getObjectMaps() {
        return Collections.unmodifiableList(mObjectMaps);
    }

    @Override
    public List<RefObjectMap> getRefObjectMaps() {
        return Collections.unmodifiableList(mRefObjectMaps);
    }

    @Override
    public List<GraphMap> getGraphMaps() {
        return Collections.unmodifiableList(mGraphMaps);
    }

    @Override
    void collect(Set<Object> theTriples) {
        for (PredicateMap aMap : mPredicateMaps) {
            // Each part is cast to R2RMLResource to reach its node and triples, so a part of
            // another class fails here with ClassCastException.
            collectPart(theTriples, R2RMLVocabulary.PREDICATE_MAP, (R2RMLResource) aMap);
        }
        for (ObjectMap aMap : mObjectMaps) {
            collectPart(theTriples, R2RMLVocabulary.OBJECT_MAP, (R2RMLResource) aMap);
        }
        for (RefObjectMap aMap : mRefObjectMaps) {
            // Referencing object maps are written under the same rr:objectMap predicate as plain
            // object maps; on import they are told apart by rr:parentTriplesMap.
            collectPart(theTriples, R2RMLVocabulary.OBJECT_MAP, (R2RMLResource) aMap);
        }
        for (GraphMap aMap : mGraphMaps) {
            collectPart(theTriples, R2RMLVocabulary.GRAPH_MAP, (R2RMLResource) aMap);
        }
    }

    /**
     * First the link from this node to the part's node, then the part's own triples; node() gives
     * a blank node to a part with no resource set.
     */
    void collectPart(Set<Object> theTriples, String thePredicate, R2RMLResource thePart) {
        add(theTriples, thePredicate, thePart.node());
        thePart.collect(theTriples);
    }
}
