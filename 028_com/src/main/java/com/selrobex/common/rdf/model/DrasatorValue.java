package com.selrobex.common.rdf.model;

import java.io.Serializable;

/**
 * Marker interface for Drasator value types.
 *
 */
interface DrasatorValue extends Serializable {

}
