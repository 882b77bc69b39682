// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.sesame.SesameBGPNode
package com.clarkparsia.pellet.sesame;

import java.util.Objects;
import org.openrdf.model.Value;

/**
 * A node of a basic graph pattern: a variable or a Sesame value.
 */
public final class SesameBGPNode {

    private final String mVar;

    private final Value mValue;

    private SesameBGPNode(final String theVar, final Value theValue) {
        mVar = theVar;
        mValue = theValue;
    }

    public static SesameBGPNode createVar(final String theVar) {
        return new SesameBGPNode(theVar, null);
    }

    public static SesameBGPNode createValue(final Value theValue) {
        return new SesameBGPNode(null, theValue);
    }

    public boolean hasValue() {
        return mValue != null;
    }

    public String getVarName() {
        return mVar;
    }

    public Value getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mVar, mValue);
    }

    @Override
    public boolean equals(final Object theObject) {
        return theObject instanceof SesameBGPNode && Objects.equals(mVar, ((SesameBGPNode) theObject).mVar)
               && Objects.equals(mValue, ((SesameBGPNode) theObject).mValue);
    }

    @Override
    public String toString() {
        return mVar != null ? "?" + mVar : mValue.toString();
    }
}
