package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.impl.RDFProperty;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;

/**
 * Cached form of an RDF property, keyed by IRI with a Literal value.
 */
interface CachedRDFProperty<P extends RDFProperty>
  extends CachedProperty<IRI, Literal, P>, RDFProperty{

}
