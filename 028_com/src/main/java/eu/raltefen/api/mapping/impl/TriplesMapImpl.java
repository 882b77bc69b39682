/*
 * Holds a triples map's logical table, subject map and ordered predicate-object maps, and turns
 * them into RDF triples through collect. collect adds this map's own type triple, then for each
 * part it passes the part's node to add and lets the part collect its own triples, so the whole
 * tree is gathered into one set. Every part must be an R2RMLResource, and the table and subject
 * map must be non-null before collect runs.
 */
package eu.raltefen.api.mapping.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eu.raltefen.api.mapping.LibConfiguration;
import eu.raltefen.api.mapping.LogicalTable;
import eu.raltefen.api.mapping.PredicateObjectMap;
import eu.raltefen.api.mapping.SubjectMap;
import eu.raltefen.api.mapping.TriplesMap;

/**
 * A triples map.
 */
public class TriplesMapImpl extends R2RMLResource implements TriplesMap {

    private LogicalTable mLogicalTable;

    private SubjectMap mSubjectMap;

    private final List<PredicateObjectMap> mPredicateObjectMaps = new ArrayList<>();

    public TriplesMapImpl(LibConfiguration theLib, LogicalTable theTable, SubjectMap theSubjectMap) {
        super(theLib);
        mLogicalTable = theTable;
        mSubjectMap = theSubjectMap;
    }

    @Override
    public LogicalTable getLogicalTable() {
        return mLogicalTable;
    }

    @Override
    public void setLogicalTable(LogicalTable lt) {
        mLogicalTable = lt;
    }

    @Override
    public SubjectMap getSubjectMap() {
        return mSubjectMap;
    }

    @Override
    public void setSubjectMap(SubjectMap sm) {
        mSubjectMap = sm;
    }

    @Override
    public void addPredicateObjectMap(PredicateObjectMap pom) {
        mPredicateObjectMaps.add(pom);
    }

    @Override
    public List<PredicateObjectMap> getPredicateObjectMaps() {
        // A read-only view, not a copy: later calls to addPredicateObjectMap show through it,
        // while callers cannot change the list.
        return Collections.unmodifiableList(mPredicateObjectMaps);
    }

    @Override
    void collect(Set<Object> theTriples) {
        // Types this map's node as an R2RML TriplesMap with the RDF type predicate that the
        // library configuration supplies.
        theTriples.add(mLib.createTriple(node(), mLib.getRDFType(), mLib.createResource(R2RMLVocabulary.TRIPLES_MAP)));
        // A null table passes this cast and then fails on node(); a part that is not an
        // R2RMLResource fails here with ClassCastException.
        R2RMLResource aTable = (R2RMLResource) mLogicalTable;
        add(theTriples, R2RMLVocabulary.LOGICAL_TABLE, aTable.node());
        aTable.collect(theTriples);
        R2RMLResource aSubject = (R2RMLResource) mSubjectMap;
        add(theTriples, R2RMLVocabulary.SUBJECT_MAP, aSubject.node());
        aSubject.collect(theTriples);
        // List order is kept, so predicate-object maps are emitted in the order they were added;
        // adding the same map twice handles it twice.
        for (PredicateObjectMap aPom : mPredicateObjectMaps) {
            R2RMLResource aImpl = (R2RMLResource) aPom;
            add(theTriples, R2RMLVocabulary.PREDICATE_OBJECT_MAP, aImpl.node());
            aImpl.collect(theTriples);
        }
    }

    @Override
    public String toString() {
        return "TriplesMap[" + mLogicalTable + ", " + mSubjectMap + ", " + mPredicateObjectMaps.size() + " predicate-object maps]";
    }
}
