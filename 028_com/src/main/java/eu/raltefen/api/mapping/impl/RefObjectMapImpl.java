/*
 * A referencing object map that links to a parent triples map, keeps its join conditions in the
 * order added, and writes both as triples.
 */
package eu.raltefen.api.mapping.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eu.raltefen.api.mapping.Join;
import eu.raltefen.api.mapping.LibConfiguration;
import eu.raltefen.api.mapping.RefObjectMap;
import eu.raltefen.api.mapping.TriplesMap;

/**
 * A referencing object map.
 */
public class RefObjectMapImpl extends R2RMLResource implements RefObjectMap {

    /**
     * Not final, because setParentMap can replace it.
     */
    private TriplesMap mParent;

    private final List<Join> mJoins = new ArrayList<>();

    public RefObjectMapImpl(LibConfiguration theLib, TriplesMap theParent) {
        super(theLib);
        mParent = theParent;
    }

    @Override
    public TriplesMap getParentMap() {
        return mParent;
    }

    @Override
    public void setParentMap(TriplesMap parentMap) {
        mParent = parentMap;
    }

    @Override
    public void addJoinCondition(Join join) {
        mJoins.add(join);
    }

    @Override
    public List<Join> getJoinConditions() {
        return Collections.unmodifiableList(mJoins);
    }

    @Override
    void collect(Set<Object> theTriples) {
        // Only the parent's node is written here, not the parent's own triples.
        add(theTriples, R2RMLVocabulary.PARENT_TRIPLES_MAP, mParent.getResource(Object.class));
        for (Join aJoin : mJoins) {
            // Each join must be a JoinImpl; it is linked by its node and then adds its own
            // triples.
            JoinImpl aImpl = (JoinImpl) aJoin;
            add(theTriples, R2RMLVocabulary.JOIN_CONDITION, aImpl.node());
            aImpl.collect(theTriples);
        }
    }
}
