// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.builtins.DataProperties
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.google.common.collect.ImmutableSet;

/**
 * The built-in data properties of OWL 2.
 */
public final class DataProperties {

    public static final NamedDataProperty TOP = TermFactory.namedDataProperty("http://www.w3.org/2002/07/owl#topDataProperty");

    public static final NamedDataProperty BOTTOM = TermFactory.namedDataProperty("http://www.w3.org/2002/07/owl#bottomDataProperty");

    private static final ImmutableSet<NamedDataProperty> BUILT_INS = ImmutableSet.of(TOP, BOTTOM);

    private DataProperties() {
    }

    public static ImmutableSet<NamedDataProperty> getBuiltIns() {
        return BUILT_INS;
    }

    public static boolean isBuiltIn(final Property theProperty) {
        return BUILT_INS.contains(theProperty);
    }
}
