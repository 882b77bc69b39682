package eu.raltefen.api.mapping.impl;

import java.util.LinkedHashSet;
import java.util.Set;

import eu.raltefen.api.mapping.LibConfiguration;

/**
 * A part of a mapping with the node that stands for it in the R2RML graph (a blank node unless set).
 */
abstract class R2RMLResource {

    protected final LibConfiguration mLib;

    private Object mResource;

    R2RMLResource(LibConfiguration theLib) {
        mLib = theLib;
    }

    public void setResource(Object res) {
        mResource = res;
    }

    public <R> R getResource(Class<R> resourceClass) {
        if (mResource == null) {
            mResource = mLib.createBNode();
        }
        return resourceClass.cast(mResource);
    }

    Object node() {
        return getResource(Object.class);
    }

    /**
     * Adds the triples that describe this part to the given set.
     */
    abstract void collect(Set<Object> theTriples);

    public <T> Set<T> serialize(Class<T> tripleClass) {
        Set<Object> aTriples = new LinkedHashSet<>();
        collect(aTriples);
        Set<T> aResult = new LinkedHashSet<>();
        aTriples.forEach(t -> aResult.add(tripleClass.cast(t)));
        return aResult;
    }

    void add(Set<Object> theTriples, String thePredicate, Object theObject) {
        theTriples.add(mLib.createTriple(node(), mLib.createResource(thePredicate), theObject));
    }

    void addLiteral(Set<Object> theTriples, String thePredicate, String theObject) {
        theTriples.add(mLib.createLiteralTriple(node(), mLib.createResource(thePredicate), theObject));
    }
}
