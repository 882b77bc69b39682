package com.selrobex.drasator.security;

/**
 * ID is the implementation's identifier type.
 */
public interface Resource<ID> {

    ID id();

    SecurityResourceType type();
}
