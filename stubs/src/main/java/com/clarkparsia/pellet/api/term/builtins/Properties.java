// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.builtins.Properties
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.entity.Property;

/**
 * Utilities for properties.
 */
public final class Properties {

    private Properties() {
    }

    /**
     * @return true for the top and bottom object and data properties and the built-in annotation properties
     */
    public static boolean isBuiltIn(final Property theProperty) {
        return ObjectProperties.isBuiltIn(theProperty) || DataProperties.isBuiltIn(theProperty)
               || AnnotationProperties.getBuiltIns().contains(theProperty);
    }
}
