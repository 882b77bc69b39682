package com.selrobex.drasator.graph.cache;

/**
 * Creates instance of the property setter class associated with the transaction
 */
public interface PropertySetterFactory<S extends PropertySetter> {
    /**
     * Create new instance of the transaction property setter
     * @return new property setter
     */
    S create();
}
