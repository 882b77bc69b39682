package com.selrobex.common.rdf.model;

import java.io.Serializable;

import org.openrdf.model.Value;

/**
 * A marker for drasator backed values
 */
interface DrasatorValue extends Value, Serializable {
}
