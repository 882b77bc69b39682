package com.selrobex.common.memory;

import com.google.common.hash.Funnel;

/**
 * Extension of {@link ObjectSerializer} which supports hashing of entire value
 *
 */
public interface HashableObjectSerializer<T> extends ObjectSerializer<T> {
    /**
     * Returns a funnel which can be used to add objects to a hash code builder
     * @return a funnel for generating hash codes
     */
    Funnel<T> hashFunnel();
}
