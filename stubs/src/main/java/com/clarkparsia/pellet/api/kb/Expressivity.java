// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.kb.Expressivity
package com.clarkparsia.pellet.api.kb;

import java.util.EnumSet;

/**
 * The description logic constructs that the axioms of a knowledge base use.
 */
public final class Expressivity {

    private final EnumSet<Construct> mConstructs;

    public Expressivity() {
        mConstructs = EnumSet.noneOf(Construct.class);
    }

    /**
     * The constructs, named by the letters of description logic names.
     */
    public enum Construct {
        /** complex concept negation */
        C,
        /** unions */
        U,
        /** existential restrictions */
        E,
        /** transitive roles */
        PLUS,
        /** role hierarchies */
        H,
        /** complex role inclusions */
        R,
        /** nominals */
        O,
        /** inverse roles */
        I,
        /** functional roles */
        F,
        /** qualified number restrictions */
        Q,
        /** datatypes */
        D
    }

    public void add(final Construct theConstruct) {
        mConstructs.add(theConstruct);
    }

    public boolean has(final Construct theConstruct) {
        return mConstructs.contains(theConstruct);
    }

    /**
     * @return the name of the logic, e.g. ALC, SHOIN(D) or EL
     */
    @Override
    public String toString() {
        final StringBuilder aName = new StringBuilder();
        if (!has(Construct.C) && !has(Construct.U) && !has(Construct.I) && !has(Construct.F) && !has(Construct.Q)) {
            aName.append("EL");
            if (has(Construct.PLUS) || has(Construct.H) || has(Construct.R) || has(Construct.O)) {
                aName.append("++");
            }
        }
        else {
            aName.append(has(Construct.PLUS) ? "S" : "ALC");
            if (has(Construct.R)) {
                aName.append("R");
            }
            else if (has(Construct.H)) {
                aName.append("H");
            }
            if (has(Construct.O)) {
                aName.append("O");
            }
            if (has(Construct.I)) {
                aName.append("I");
            }
            if (has(Construct.Q)) {
                aName.append("Q");
            }
            else if (has(Construct.F)) {
                aName.append("F");
            }
        }
        if (has(Construct.D)) {
            aName.append("(D)");
        }
        return aName.toString();
    }
}
