/*
 * A subject map built on the shared term map. It keeps de-duplicated lists of class resources and
 * graph maps, refuses the literal term type, and writes rr:class and rr:graphMap triples after the
 * base term map triples.
 */
package eu.raltefen.api.mapping.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eu.raltefen.api.mapping.GraphMap;
import eu.raltefen.api.mapping.LibConfiguration;
import eu.raltefen.api.mapping.SubjectMap;
import eu.raltefen.api.mapping.Template;

/**
 * A subject map: IRIs or blank nodes, with the classes and graphs of its subjects.
 */
public class SubjectMapImpl extends TermMapImpl implements SubjectMap {

    private final List<Object> mClasses = new ArrayList<>();

    private final List<GraphMap> mGraphMaps = new ArrayList<>();

    public SubjectMapImpl(LibConfiguration theLib, TermMapType theType, String theColumnOrConst) {
        super(theLib, theType, theColumnOrConst);
    }

    public SubjectMapImpl(LibConfiguration theLib, Template theTemplate) {
        super(theLib, theTemplate);
    }

    @Override
    public void addClass(Object classURI) {
        // Duplicates are dropped by equals, so adding the same class twice keeps one entry.
        if (!mClasses.contains(classURI)) {
            mClasses.add(classURI);
        }
    }

    @Override
    public <R> List<R> getClasses(Class<R> resourceClass) {
        List<R> aClasses = new ArrayList<>();
        mClasses.forEach(c -> aClasses.add(resourceClass.cast(c)));
        return aClasses;
    }

    @Override
    public void removeClass(Object classURI) {
        mClasses.remove(classURI);
    }

    @Override
    public void addGraphMap(GraphMap gm) {
        if (!mGraphMaps.contains(gm)) {
            mGraphMaps.add(gm);
        }
    }

    @Override
    public List<GraphMap> getGraphMaps() {
        return Collections.unmodifiableList(mGraphMaps);
    }

    @Override
    public void setTermType(Object typeURI) {
        // Accepts a resource or an IRI string; a resource is compared by its lexical form.
        String aType = typeURI instanceof String ? (String) typeURI : mLib.getLexicalForm(typeURI);
        if (R2RMLVocabulary.LITERAL.equals(aType)) {
            throw new IllegalArgumentException("A subject map cannot generate literals");
        }
        // Any non-literal type is stored as given through the base setter.
        setTermTypeValue(typeURI);
    }

    @Override
    void collect(Set<Object> theTriples) {
        super.collect(theTriples);
        // Classes are written as resource objects, in the order they were added.
        mClasses.forEach(c -> add(theTriples, R2RMLVocabulary.CLASS, c));
        for (GraphMap aGraphMap : mGraphMaps) {
            // Each graph map must be a TermMapImpl; its link triple goes before its own triples.
            TermMapImpl aImpl = (TermMapImpl) aGraphMap;
            add(theTriples, R2RMLVocabulary.GRAPH_MAP, aImpl.node());
            aImpl.collect(theTriples);
        }
    }
}
