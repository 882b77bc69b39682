/*
 * Property that carries a cache state and exposes its wrapped base property.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.Property;

interface CachedProperty<K, V, P extends Property<K, V>>
                  extends Property<K, V>, Cached {

    P getProperty();
}
