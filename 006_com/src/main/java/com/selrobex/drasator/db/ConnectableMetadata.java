/*
 * Exposes a connectable's Metadata as a Supplier, plus typed reads and writes of single properties
 * keyed by MetaProperty.
 */
package com.selrobex.drasator.db;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Supplier;

public interface ConnectableMetadata extends Supplier<Metadata> {

    Metadata get();

    <V> V get(MetaProperty<V> theProperty);

    <V> void set(MetaProperty<V> theProperty, V theValue) throws DrasatorException;
}
