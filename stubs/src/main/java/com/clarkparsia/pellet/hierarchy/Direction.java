// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.hierarchy.Direction
package com.clarkparsia.pellet.hierarchy;

/**
 * A direction in a hierarchy.
 */
public enum Direction {
    /** towards the more general elements */
    UP,
    /** towards the more specific elements */
    DOWN,
    /** neither: the node itself */
    NONE
}
