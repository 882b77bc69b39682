// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.factory.Factory
package com.clarkparsia.pellet.api.factory;

import com.selrobex.common.base.Options;

/**
 * Creates objects, e.g. knowledge bases, with given options.
 */
public interface Factory<T> {

    /**
     * @return a new object with the default options
     */
    T create();

    T create(Options theOptions);
}
