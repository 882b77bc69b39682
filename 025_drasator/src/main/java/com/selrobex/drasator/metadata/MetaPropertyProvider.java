package com.selrobex.drasator.metadata;

/**
 * Provider of metadata properties.
 * <p>
 * Implemented by classes that declare properties as static fields.
 */
public interface MetaPropertyProvider {
}
