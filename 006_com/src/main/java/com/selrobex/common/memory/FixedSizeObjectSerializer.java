package com.selrobex.common.memory;

/**
 * An {@link ObjectSerializer} whose objects all take {@link #size()} bytes.
 */
public interface FixedSizeObjectSerializer<T> extends ObjectSerializer<T> {
}
