package com.selrobex.drasator.index.dictionary;

import com.drasator.stark.Value;

/**
 * Marker interface for valid {@link Value Values} that are only transient in a query.
 * </p>
 * Values of this type should only be used in the {@link QueryDictionary} and should not be added
 * to other dictionaries.
 */
public interface TransientValue extends Value {
}
