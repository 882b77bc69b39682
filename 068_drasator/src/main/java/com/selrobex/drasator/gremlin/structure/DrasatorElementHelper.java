/*
 * Turns Gremlin's flat key/value argument arrays into a map and writes the entries onto an
 * element, leaving id and label to the caller.
 */
package com.selrobex.drasator.gremlin.structure;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;

public final class DrasatorElementHelper {
    /**
     * theNew is forwarded as theRemovePrevious for every entry, and T.id and T.label entries are
     * skipped. A null element throws before any write.
     */
    public static void attachProperties(final DrasatorElement<?> theElement, final boolean theNew, final Map<Object, Object> thePropertyKeyValues) {
        if (null == theElement) throw Graph.Exceptions.argumentCanNotBeNull("element");

        for (final Map.Entry<?, ?> aEntry : thePropertyKeyValues.entrySet()) {
            final Object aKey = aEntry.getKey();
            final Object aValue = aEntry.getValue();

            if (!aKey.equals(T.id) && !aKey.equals(T.label)) {
                theElement.property(aKey.toString(), aValue, theNew);
            }
        }
    }

    /**
     * For example, ("name", "x", T.label, "person") gives a two-entry map. An odd length throws
     * first, a repeated key keeps its last value, and a label value that is not a String fails on
     * the cast.
     */
    public static Map<Object, Object> sanitizeProperties(final Object[] theKeyValues) {
        if ((theKeyValues.length % 2) != 0) {
            throw Element.Exceptions.providedKeyValuesMustBeAMultipleOfTwo();
        }

        final Map<Object, Object> aProperties = Maps.newHashMapWithExpectedSize(theKeyValues.length / 2);

        for (int i = 0; i < theKeyValues.length; i = i + 2) {
            if (!(theKeyValues[i] instanceof String) && !(theKeyValues[i] instanceof T)) {
                throw Element.Exceptions.providedKeyValuesMustHaveALegalKeyOnEvenIndices();
            }

            if (theKeyValues[i].equals(T.label)) {
                ElementHelper.validateLabel((String) theKeyValues[i + 1]);
            }

            aProperties.put(theKeyValues[i], theKeyValues[i + 1]);
        }

        return aProperties;
    }
}
