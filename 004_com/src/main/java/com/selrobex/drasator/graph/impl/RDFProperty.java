package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.graph.Property;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

/**
 * 
 * <p>
 * Represents a property on an RDF element that is a key-value pair.
 * The key is an IRI and value a Literal.
 * 
 * </p>
 * 
 */
public interface RDFProperty extends Property<IRI, Literal> {


}
