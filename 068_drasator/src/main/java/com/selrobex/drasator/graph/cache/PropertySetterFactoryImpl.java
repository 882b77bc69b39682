/*
 * Hands out a new PropertySetterImpl on each create call, so no two setters share their set of
 * modified element ids.
 */
package com.selrobex.drasator.graph.cache;

public class PropertySetterFactoryImpl implements PropertySetterFactory<CacheAwarePropertySetter> {
    @Override
    public CacheAwarePropertySetter create() {
        return new PropertySetterImpl();
    }
}
