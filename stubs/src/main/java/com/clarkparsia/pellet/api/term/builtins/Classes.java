// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.builtins.Classes
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.google.common.collect.ImmutableSet;

/**
 * The built-in classes of OWL 2.
 */
public final class Classes {

    public static final NamedClass THING = TermFactory.namedClass("http://www.w3.org/2002/07/owl#Thing");

    public static final NamedClass NOTHING = TermFactory.namedClass("http://www.w3.org/2002/07/owl#Nothing");

    private static final ImmutableSet<NamedClass> BUILT_INS = ImmutableSet.of(THING, NOTHING);

    private Classes() {
    }

    public static ImmutableSet<NamedClass> getBuiltIns() {
        return BUILT_INS;
    }

    public static boolean isBuiltIn(final NamedClass theClass) {
        return BUILT_INS.contains(theClass);
    }
}
