package com.selrobex.drasator.virtual.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import eu.raltefen.api.mapping.Join;
import eu.raltefen.api.mapping.MappingFactory;
import eu.raltefen.api.mapping.ObjectMap;
import eu.raltefen.api.mapping.PredicateObjectMap;
import eu.raltefen.api.mapping.R2RMLMappingManager;
import eu.raltefen.api.mapping.RefObjectMap;
import eu.raltefen.api.mapping.SubjectMap;
import eu.raltefen.api.mapping.TriplesMap;
import eu.raltefen.api.mapping.impl.sesame.SesameR2RMLMappingManagerFactory;

/**
 * Removes the joins that referencing object maps don't need. A referencing object map whose parent triples map
 * reads the same logical table as its own, and whose join conditions all join a column to itself, joins each row
 * with itself: its objects are the parent's subjects built from the same row. Such a map is replaced by an object
 * map that copies the parent's subject map, so no SQL join is made for it.
 */
public final class JoinConditionOptimizer {

    private static final R2RMLMappingManager MANAGER = new SesameR2RMLMappingManagerFactory().getR2RMLMappingManager();

    private JoinConditionOptimizer() {
    }

    /**
     * Replaces, in place, the self-joining referencing object maps of the given triples maps.
     *
     * @return the given triples maps
     */
    public static Collection<TriplesMap> optimizeJoinConditions(Collection<TriplesMap> theMaps) {
        final MappingFactory aFactory = MANAGER.getMappingFactory();
        for (TriplesMap aMap : theMaps) {
            for (PredicateObjectMap aPom : aMap.getPredicateObjectMaps()) {
                for (RefObjectMap aRef : new ArrayList<>(aPom.getRefObjectMaps())) {
                    if (isSelfJoin(aMap, aRef)) {
                        aPom.addObjectMap(copySubjectMap(aRef.getParentMap().getSubjectMap(), aFactory));
                        aPom.removeRefObjectMap(aRef);
                    }
                }
            }
        }
        return theMaps;
    }

    private static boolean isSelfJoin(TriplesMap theChild, RefObjectMap theRef) {
        final TriplesMap aParent = theRef.getParentMap();
        if (!Objects.equals(theChild.getLogicalTable().getSQLQuery(), aParent.getLogicalTable().getSQLQuery())) {
            return false;
        }
        for (Join aJoin : theRef.getJoinConditions()) {
            if (!aJoin.getChild().equals(aJoin.getParent())) {
                return false;
            }
        }
        return true;
    }

    private static ObjectMap copySubjectMap(SubjectMap theSubjectMap, MappingFactory theFactory) {
        final ObjectMap aObjectMap;
        switch (theSubjectMap.getTermMapType()) {
            case TEMPLATE_VALUED:
                aObjectMap = theFactory.createObjectMap(theFactory.createTemplate(theSubjectMap.getTemplateString()));
                break;
            case COLUMN_VALUED:
                aObjectMap = theFactory.createObjectMap(theSubjectMap.getTermMapType(), theSubjectMap.getColumn());
                break;
            case CONSTANT_VALUED:
                aObjectMap = theFactory.createObjectMap(theSubjectMap.getTermMapType(), theSubjectMap.getConstant());
                break;
            default:
                throw new AssertionError(theSubjectMap.getTermMapType());
        }
        // subjects are IRIs or blank nodes, never literals
        aObjectMap.setTermType(theSubjectMap.getTermType(Object.class));
        return aObjectMap;
    }
}
