/*
 * Graph map built either from a term map type with a column name or constant, or from a template.
 * Its constructors only pass these on to TermMapImpl.
 */
package eu.raltefen.api.mapping.impl;

import eu.raltefen.api.mapping.GraphMap;
import eu.raltefen.api.mapping.LibConfiguration;
import eu.raltefen.api.mapping.Template;

/**
 * A graph map.
 */
public class GraphMapImpl extends TermMapImpl implements GraphMap {

    public GraphMapImpl(LibConfiguration theLib, TermMapType theType, String theColumnOrConst) {
        super(theLib, theType, theColumnOrConst);
    }

    public GraphMapImpl(LibConfiguration theLib, Template theTemplate) {
        super(theLib, theTemplate);
    }
}
