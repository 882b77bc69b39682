// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.HasKey
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import java.util.Set;

/**
 * A term of the Pellet API: HasKey.
 */
public interface HasKey extends Axiom {
    ClassExpression getKeyClass();

    Set<ObjectProperty> getObjectProperties();

    Set<DataProperty> getDataProperties();

    /**
     * The object and the data properties of the key.
     */
    default Set<com.clarkparsia.pellet.api.term.entity.Property> getProperties() {
        final Set<com.clarkparsia.pellet.api.term.entity.Property> aProperties = new java.util.LinkedHashSet<>(getObjectProperties());
        aProperties.addAll(getDataProperties());
        return aProperties;
    }
}
