// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ObjectPropertyList
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.TermCollection;
import java.util.List;

/**
 * A term of the Pellet API: ObjectPropertyList.
 */
public interface ObjectPropertyList extends Entity, TermCollection<ObjectProperty> {
    List<ObjectProperty> getArgs();
}
