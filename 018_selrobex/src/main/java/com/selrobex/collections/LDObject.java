package com.selrobex.collections;

import com.selrobex.jsonld.JsonLD;

import java.util.Map;

public interface LDObject extends JsonLD {

    /**
     * Return a static collection of the properties of
     * this {@link LDObject}.
     *
     * @return a {@link Map} of all properties of this document
     */
    Map<String, Object> getProperties();

    /**
     * DBCollection.save relies on the object carrying an _id, so check it before saving.
     */
    boolean hasId();

    /**
     * Return a new instance of the current {@code LDObject} without a {@code @context}.
     *
     * @return a new {@code LDObject} without a {@code @context}
     */
    public LDObject withoutContext();

    /**
     * Overrides JsonLD overload with one that returns a LDObject
     *
     * @param theKey   a property
     * @param theValue a value
     *
     * @return a new {@code LDObject} with an appended entry
     */
    @Override
    LDObject append(String theKey, Object theValue);

    /**
     * Use when you need an {@code LDObject} representation for internal use.
     */
    public static enum LinkedObjectImplementation {
        /**
         * JSONLD is the only constant, so a switch over this enum has a single case.
         */
        JSONLD
    }
}
