// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.factory.AbstractFactory
package com.clarkparsia.pellet.api.factory;

import com.selrobex.common.base.Options;

/**
 * A factory whose objects without given options get empty options, every option at its default.
 */
public abstract class AbstractFactory<T> implements Factory<T> {

    @Override
    public T create() {
        return create(Options.create());
    }
}
