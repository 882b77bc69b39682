// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.hierarchy.HierarchyFactory
package com.clarkparsia.pellet.hierarchy;

import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.impl.DefaultHierarchy;

/**
 * Creates empty hierarchies.
 */
public final class HierarchyFactory {

    private HierarchyFactory() {
    }

    /**
     * @return a class hierarchy holding only owl:Thing (top) and owl:Nothing (bottom)
     */
    public static Hierarchy<NamedClass> createClassHierachy() {
        return new DefaultHierarchy<>(Classes.THING, Classes.NOTHING);
    }
}
