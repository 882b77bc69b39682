package com.selrobex.common.rdf.model;

/**
 * Common serializable base of DrasatorIRI and DrasatorURI. Each subclass declares its own
 * serialization id.
 */
abstract class DrasatorResource implements DrasatorValue {

    /**
     * The serialization id
     */
    public static final long serialVersionUID = 1963333383702025111L;

}
