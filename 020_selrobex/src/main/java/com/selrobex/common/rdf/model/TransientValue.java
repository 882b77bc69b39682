package com.selrobex.common.rdf.model;

import com.drasator.stark.Value;

/**
 * <p>A transient value is a value which should either explicitly not be bound to the store,
 * or should be bound to a special part of the store isolated from other queries.</p>
 *
 */
public interface TransientValue extends Value {
}
