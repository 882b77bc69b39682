/*
 * Abstract serializable base for the deprecated IRI and URI value classes.
 */
package com.selrobex.common.rdf.model;

@Deprecated
abstract class DrasatorResource implements DrasatorValue {

	public static final long serialVersionUID = 1963333383702025111L;

}
