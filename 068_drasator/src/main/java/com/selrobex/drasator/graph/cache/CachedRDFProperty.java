/*
 * RDF-typed cached property: keys are IRIs and values are literals, wrapping an RDFProperty.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.impl.RDFProperty;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

interface CachedRDFProperty<P extends RDFProperty>
  extends CachedProperty<IRI, Literal, P>, RDFProperty{

}
