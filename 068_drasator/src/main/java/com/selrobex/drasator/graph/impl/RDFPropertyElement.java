/*
 * Something that is both a property and a full element with an id, a label and properties.
 */
package com.selrobex.drasator.graph.impl;

public interface RDFPropertyElement<P extends RDFProperty>  extends RDFProperty, RDFElement<P> {
}
