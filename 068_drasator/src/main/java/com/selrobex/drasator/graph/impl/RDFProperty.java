/*
 * A property whose keys are IRIs and whose values are RDF literals.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.graph.Property;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;

public interface RDFProperty extends Property<IRI, Literal> {
}
