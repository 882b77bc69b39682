/*
 * A resource that exposes a name in addition to its id and type.
 */
package com.selrobex.drasator.security;

public interface NamedResource<ID> extends Resource<ID> {
    String name();
}
