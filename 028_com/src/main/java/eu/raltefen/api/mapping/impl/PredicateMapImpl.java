/*
 * A term map for the predicate position that adds nothing to TermMapImpl and passes its constant,
 * column or template value straight to the base constructors.
 */
package eu.raltefen.api.mapping.impl;

import eu.raltefen.api.mapping.LibConfiguration;
import eu.raltefen.api.mapping.PredicateMap;
import eu.raltefen.api.mapping.Template;

/**
 * A predicate map.
 */
public class PredicateMapImpl extends TermMapImpl implements PredicateMap {

    public PredicateMapImpl(LibConfiguration theLib, TermMapType theType, String theColumnOrConst) {
        super(theLib, theType, theColumnOrConst);
    }

    public PredicateMapImpl(LibConfiguration theLib, Template theTemplate) {
        super(theLib, theTemplate);
    }
}
