package com.selrobex.common.rdf.model;

import java.io.Serializable;

/**
 * Represents an additional interface for client-side Drasator implementations to indicate
 * that it is a Drasator value.
 *
 */
@Deprecated
interface DrasatorValue extends Serializable {
}
