/*
 * Defines the contract for a graph element: a Resource id, IRI-keyed Literal properties, its graph
 * and label, persistence through save and remove, and a setProperty that can first drop a key's
 * earlier values.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.Identity;
import com.selrobex.drasator.graph.MutablePropertyContainer;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

public interface RDFElement<P extends RDFProperty> extends Identity<Resource>, MutablePropertyContainer<IRI, Literal, P> {
	RDFPropertyGraph<?, ?, ?, ?> getGraph();

	String getLabel();

	void save() throws DrasatorException;

	void remove() throws DrasatorException;

	RDFElement actualize(RDFPropertyGraph<?, ?, ?, ?> theGraph);

	P setProperty(IRI theKey, Literal theValue, boolean theRemovePrevious) throws DrasatorException;
}
