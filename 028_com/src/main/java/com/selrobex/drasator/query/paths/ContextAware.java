/*
 * Exposes a long context value for the object's current position.
 */
package com.selrobex.drasator.query.paths;

public interface ContextAware {
    long getCurrentContext();
}
