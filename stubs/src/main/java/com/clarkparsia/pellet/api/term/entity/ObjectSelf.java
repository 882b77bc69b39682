// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ObjectSelf
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: ObjectSelf.
 */
public interface ObjectSelf extends Restriction {
    @Override
    ObjectProperty getProperty();
}
