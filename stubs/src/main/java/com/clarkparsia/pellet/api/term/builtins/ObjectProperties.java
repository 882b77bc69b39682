// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.builtins.ObjectProperties
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.google.common.collect.ImmutableSet;

/**
 * The built-in object properties of OWL 2.
 */
public final class ObjectProperties {

    public static final NamedObjectProperty TOP = TermFactory.namedObjectProperty("http://www.w3.org/2002/07/owl#topObjectProperty");

    public static final NamedObjectProperty BOTTOM = TermFactory.namedObjectProperty("http://www.w3.org/2002/07/owl#bottomObjectProperty");

    private static final ImmutableSet<NamedObjectProperty> BUILT_INS = ImmutableSet.of(TOP, BOTTOM);

    private ObjectProperties() {
    }

    public static ImmutableSet<NamedObjectProperty> getBuiltIns() {
        return BUILT_INS;
    }

    public static boolean isBuiltIn(final Property theProperty) {
        return BUILT_INS.contains(theProperty);
    }
}
