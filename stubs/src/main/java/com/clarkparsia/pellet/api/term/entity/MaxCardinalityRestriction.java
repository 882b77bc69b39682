// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.MaxCardinalityRestriction
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: MaxCardinalityRestriction.
 */
public interface MaxCardinalityRestriction extends CardinalityRestriction {
}
