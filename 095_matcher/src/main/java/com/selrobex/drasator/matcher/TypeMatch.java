/*
 * Pairs a source Type with a target Type under a match score and collects the PropertyMatch
 * entries found between their properties. TypeMatchReader builds these by constructing the match
 * first and then adding property matches one at a time. Equality ignores case in names, compares
 * scores through TransformationUtils.scoreEquals, and treats the property matches as an unordered
 * collection that must pair up one to one.
 */
package com.selrobex.drasator.matcher;

import com.selrobex.drasator.matcher.utils.TransformationUtils;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.drasator.model.Type;

import java.util.List;
import java.util.stream.Collectors;

public class TypeMatch extends Match<Type> {

    /**
     * Kept in insertion order with no duplicate check; the getter hands out this same list, so
     * edits made through it change this match.
     */
    private final List<PropertyMatch> mPropertyMatches = Lists.newArrayList();

    public TypeMatch(Type theSource, Type theTarget, double theMatchScore) {
        super(theSource, theTarget, theMatchScore);
    }

    public void addPropertyMatches(PropertyMatch theMatch) {
        mPropertyMatches.add(theMatch);
    }

    public List<PropertyMatch> getPropertyMatches() {
        return mPropertyMatches;
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("type.matchScore", getMatchScore())
                .add("type.source", getSource())
                .add("type.target", getTarget())
                .add("properties", mPropertyMatches.stream().map(Object::toString).collect(Collectors.joining(",")))
                .toString();
    }

    /**
     * Two matches are equal when their type parts agree and every property match on this side can
     * be paired with a distinct one on the other side; a null argument fails the instanceof test
     * and gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TypeMatch)) {
            return false;
        }

        final TypeMatch objTypeMatch = (TypeMatch) obj;
        if (!typeMatchEquiv(this, objTypeMatch)) {
            return false;
        }

        // Counts greedy pairings: each partner is removed from objPropMatchList once used, so it
        // cannot pair twice. For example, [a->b 0.5, a->b 0.5] against [a->b 0.5, c->d 0.5] pairs
        // only once, so the count is 1 rather than 2 and the result is false.
        int propMatchEquivSize = 0;
        if (getPropertyMatches().size() == objTypeMatch.getPropertyMatches().size()) {
            final List<PropertyMatch> propMatchList = Lists.newArrayList();
            propMatchList.addAll(getPropertyMatches());
            final List<PropertyMatch> objPropMatchList = Lists.newArrayList();
            objPropMatchList.addAll(objTypeMatch.getPropertyMatches());

            for (PropertyMatch propMatch : getPropertyMatches()) {
                for (PropertyMatch objPropMatch : objPropMatchList) {
                    if (propMatchEquiv(propMatch, objPropMatch)) {
                        propMatchList.remove(propMatch);
                        objPropMatchList.remove(objPropMatch);
                        propMatchEquivSize++;
                        break;
                    }
                }
            }
            return getPropertyMatches().size() == propMatchEquivSize;
        }
        return false;
    }

    /**
     * Scores are compared first, and names are then compared without case, so Person->Human equals
     * person->HUMAN at the same score.
     */
    private boolean typeMatchEquiv(TypeMatch matchA, TypeMatch matchB) {
        return (TransformationUtils.scoreEquals(matchA.getMatchScore(), matchB.getMatchScore()))
                ? (matchA.getSource().getName().equalsIgnoreCase(matchB.getSource().getName()) &&
                matchA.getTarget().getName().equalsIgnoreCase(matchB.getTarget().getName()))
                : false;
    }

    private boolean propMatchEquiv(PropertyMatch matchA, PropertyMatch matchB) {
        return (TransformationUtils.scoreEquals(matchA.getMatchScore(), matchB.getMatchScore()))
                ? (matchA.getSource().getName().equalsIgnoreCase(matchB.getSource().getName()) &&
                matchA.getTarget().getName().equalsIgnoreCase(matchB.getTarget().getName()))
                : false;
    }
}
